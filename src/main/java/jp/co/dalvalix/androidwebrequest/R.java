package jp.co.dalvalix.androidwebrequest;

public final class R
{
    private R() {}
}

package com.wh.authsdk;

public class PlayTimeInfo {

    // 剩余可玩时间，单位秒
    private final long mRemainTime;

    public PlayTimeInfo(long remainTime) {
        mRemainTime = remainTime;
    }

    public boolean isTimeOver() {
        return mRemainTime <= 0;
    }

    public long getRemainTime() {
        return mRemainTime;
    }
}

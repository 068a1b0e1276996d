/*
 * Carries one set of barcode scanner options between processes as an Android Parcelable, mostly as
 * int codes plus prefix and suffix text. The protected Parcel constructor, reached through
 * CREATOR, reads the fields back in exactly the order writeToParcel writes them, so the two lists
 * must change together or every later field shifts. getPrefix and getSuffix turn the text fields
 * into bytes, and toString renders part of the fields for logging.
 */
package com.cyvavel.barcodeadmin.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * All fields are public and mutable, and the no-argument constructor keeps the declared defaults,
 * for example volume 5, tone 1 and a timeout of 6000.
 */
public class IScanSetting implements Parcelable {
    //外接-出码字符集
    //0-utf-8
    //1-gbk
    //2-utf-16
    public int mOutCodeCharSet=0;
    //外接-提示警音
    //0-无
    //1-长鸣
    //2-短鸣
    public int mTone=1;
    //外接-音量
    //0~9
    public int mVolume=5;
    //外接-震动
    //0-无
    //1-震动
    public int mVibrator=0;
    //外接-LED指示灯
    //0-无
    //1-闪烁
    public int mLedIndicator=0;
    //外接-启用扫描按键
    //0-不启用
    //1-启用
    public int mEnableScanKey=1;
    //外接-光强
    // 0-标准
    // 1-高亮
    // 2-关闭
    public int mLightIntensity=0;
    //外接-解码输出方式
    //0-键盘模式
    //1-广播
    public int mOutBroadcast=0;
    //外接-免提
    //0-免提
    //1-按下扫描
    public int mHandsFree=0;
    //外接-移动模式
    //0-移动模式
    //1-固定模式
    public int mMobileMode=0;
    //外接-扫描间隔
    //单位ms
    public int mContinueScan=0;
    //外接-恢复默认值
    //0-否
    //1-是
    public int mDefaultSetting=0;

    //出码类型
    //0-Unicode
    //1-ASCII
    public int mOutType=0;
    //自动添加功能码和校验码
    //0-关闭
    //1-启用
    public int[] mOutAutoAdd={0,0};
    //出码字符间隔
    //(0~65535)
    public int mOutCharInterval=0;
    //是否启用前缀
    //0-关闭
    //1-启用
    public int mPrefix=0;
    //是否启用后缀
    //0- 关闭
    //1-启用
    public int mSuffix=0;
    //是否启用高级定制
    //0-关闭
    //1-启用
    public int mAdvancedFormat=0;

    //扫码设置模式
    public int mTriggerMethod=1;

    //前缀后缀内容
    public String mPrefixContext = "";
    /**
     * Both text fields start empty, so getPrefix and getSuffix return zero-length arrays until
     * text is set.
     */
    public String mSuffixContext = "";
    //自动关闭超时时间
    public int mTriggerTimeOut = 6000;

    /**
     * Encodes with the platform default charset through String.getBytes(), not with the charset
     * chosen in mOutCodeCharSet.
     */
    public byte[] getPrefix(){
        return mPrefixContext.getBytes();
    }

    public byte[] getSuffix(){
        return mSuffixContext.getBytes();
    }

    public IScanSetting() {
    }

    /**
     * Read order must mirror writeToParcel field for field: mHandsFree and mMobileMode come before
     * mDefaultSetting and mOutBroadcast here too, unlike the declaration order above.
     */
    protected IScanSetting(Parcel in) {
        mOutCodeCharSet = in.readInt();
        mTone = in.readInt();
        mVolume = in.readInt();
        mVibrator = in.readInt();
        mLedIndicator = in.readInt();
        mEnableScanKey = in.readInt();
        mLightIntensity = in.readInt();
        mHandsFree = in.readInt();
        mMobileMode = in.readInt();
        mContinueScan = in.readInt();
        mDefaultSetting = in.readInt();
        mOutBroadcast = in.readInt();
        mOutType = in.readInt();
        // Fills the existing two-element array in place instead of allocating a new one, so the
        // written array must have the same length as the default or Parcel rejects it.
        in.readIntArray(mOutAutoAdd);
        mOutCharInterval = in.readInt();
        mPrefix = in.readInt();
        mSuffix = in.readInt();
        mPrefixContext = in.readString();
        mSuffixContext = in.readString();
        mAdvancedFormat = in.readInt();
        mTriggerMethod = in.readInt();
        mTriggerTimeOut = in.readInt();
    }

    /**
     * Used by Parcel and by AIDL stubs to rebuild instances; newArray only allocates the array and
     * leaves its slots null.
     */
    public static final Creator<IScanSetting> CREATOR = new Creator<IScanSetting>() {
        @Override
        public IScanSetting createFromParcel(Parcel in) {
            return new IScanSetting(in);
        }

        @Override
        public IScanSetting[] newArray(int size) {
            return new IScanSetting[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOutCodeCharSet);
        dest.writeInt(mTone);
        dest.writeInt(mVolume);
        dest.writeInt(mVibrator);
        dest.writeInt(mLedIndicator);
        dest.writeInt(mEnableScanKey);
        dest.writeInt(mLightIntensity);
        dest.writeInt(mHandsFree);
        dest.writeInt(mMobileMode);
        dest.writeInt(mContinueScan);
        dest.writeInt(mDefaultSetting);
        dest.writeInt(mOutBroadcast);
        dest.writeInt(mOutType);
        // Writes the length and then the values, which the readIntArray call in the Parcel
        // constructor expects.
        dest.writeIntArray(mOutAutoAdd);
        dest.writeInt(mOutCharInterval);
        dest.writeInt(mPrefix);
        dest.writeInt(mSuffix);
        dest.writeString(mPrefixContext);
        dest.writeString(mSuffixContext);
        dest.writeInt(mAdvancedFormat);
        dest.writeInt(mTriggerMethod);
        dest.writeInt(mTriggerTimeOut);
    }

    @Override
    public String toString() {
        // Logs only part of the state: volume, LED, light intensity, mobile mode and default
        // setting are left out, and mTone is printed under the label mTips.
        return "IScanSetting{" +
                "mOutCodeCharSet=" + mOutCodeCharSet +
                ", mTips=" + mTone +
                ", mVibrator=" + mVibrator +
                ", mEnableScanKey=" + mEnableScanKey +
                ", mmContinueScan=" + mContinueScan +
                ", mOutBroadcast=" + mOutBroadcast +
                ", mHandsFree=" + mHandsFree +
                ", mOutType=" + mOutType +
                ", mOutAutoAdd=" + Arrays.toString(mOutAutoAdd) +
                ", mOutCharInterval=" + mOutCharInterval +
                ", mPrefix=" + mPrefix +
                ", mSuffix=" + mSuffix +
                ", mPrefixContext='" + mPrefixContext + '\'' +
                ", mSuffixContext='" + mSuffixContext + '\'' +
                ", mAdvancedFormat=" + mAdvancedFormat +
                ", mTriggerMethod=" + mTriggerMethod +
                ", mTriggerTimeOut=" + mTriggerTimeOut +
                '}';
    }
}

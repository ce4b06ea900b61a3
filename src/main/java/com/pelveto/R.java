package com.pelveto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int animInterval=0x7f04002a;
    }
    public static final class string {
        public static final int app_name=0x7f0e002c;
    }
    public static final class styleable {
        /**
          Attribute ids of VerticalRollingTextView.
         */
        public static final int[] VerticalRollingTextView={
                0x01010095,0x01010098,0x01010198,0x7f04002a,
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#textColor}
          attribute's value can be found in the {@link #VerticalRollingTextView} array.
          @attr name android:textColor
        */
        public static final int VerticalRollingTextView_android_textColor = 1;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#textSize}
          attribute's value can be found in the {@link #VerticalRollingTextView} array.
          @attr name android:textSize
        */
        public static final int VerticalRollingTextView_android_textSize = 0;
        /**
          <p>This symbol is the offset where the {@link com.pelveto.R.attr#animInterval}
          attribute's value can be found in the {@link #VerticalRollingTextView} array.
        */
        public static final int VerticalRollingTextView_animInterval = 3;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#duration}
          attribute's value can be found in the {@link #VerticalRollingTextView} array.
          @attr name android:duration
        */
        public static final int VerticalRollingTextView_android_duration = 2;
    };
}

package ru.noties.markwon.il;

public final class R {
  public static final class id {
    public static final int
        markwon_drawables_scheduler = 0x7f09008f,
        markwon_tables_scheduler = 0x7f090090;
  }

  public static final class attr {
    public static final int
        freezesAnimation = 0x7f0400a8,
        gifSource = 0x7f0400aa,
        isOpaque = 0x7f0400c3,
        loopCount = 0x7f04010e;
  }

  public static final class styleable {
    public static final int[] GifTextureView = new int[] {
        R.attr.gifSource,
        R.attr.isOpaque
    };
    public static final int
        GifTextureView_gifSource = 0,
        GifTextureView_isOpaque = 1;
    public static final int[] GifView = new int[] {
        R.attr.freezesAnimation,
        R.attr.loopCount
    };
    public static final int
        GifView_freezesAnimation = 0,
        GifView_loopCount = 1;
  }
}

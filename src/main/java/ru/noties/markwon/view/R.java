package ru.noties.markwon.view;

public final class R {
  public static final class id {
    public static final int
        markwon_drawables_scheduler = 0x7f09008f,
        markwon_tables_scheduler = 0x7f090090;
  }

  public static final class attr {
    public static final int
        mv_configurationProvider = 0x7f04011a,
        mv_markdown = 0x7f04011b;
  }

  public static final class styleable {
    public static final int[] MarkwonView = new int[] {
        R.attr.mv_configurationProvider,
        R.attr.mv_markdown
    };
    public static final int
        MarkwonView_mv_configurationProvider = 0,
        MarkwonView_mv_markdown = 1;
  }
}

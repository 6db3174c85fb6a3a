/*
 * Groups image resource paths into named sets. imagePaths holds 96 paths at positions 0–95. Each
 * int array holds positions in that table, not paths, so introImages[1] = 4 resolves to
 * imagePaths[4], "/Image/piantou/s.png". All fields are static and shared.
 */
package unnamed;

public final class ResourceTable {
    /**
     * Not in table order: slot 1 holds position 4 (s.png), and position 1 (p1.png) sits at slot 4.
     */
    public static final int[] introImages = new int[]{0, 4, 2, 3, 1, 5, 6, 7, 8, 9};
    /**
     * Covers positions 10–21 in shuffled order, starting at 16 (menu_bj.png).
     */
    public static final int[] mainMenuImages = new int[]{16, 14, 15, 19, 20, 13, 11, 12, 10, 17, 18, 21};
    /**
     * Each value is one above its partner in the same slot. Slots 0–2 (27, 25, 23) are the w.png
     * variants of subMenuModeImages (26, 24, 22), and slots 3–5 (31, 33, 29) are those of
     * subMenuOptionImages (30, 32, 28). Reordering one array means reordering its partner.
     */
    public static final int[] subMenuHighlightImages = new int[]{27, 25, 23, 31, 33, 29};
    public static final int[] subMenuModeImages = new int[]{26, 24, 22};
    public static final int[] subMenuOptionImages = new int[]{30, 32, 28};
    /**
     * Pairs slot by slot with systemAltImages: 36/37 and 38/39 go from a plain file to its "1"
     * file, but 35/34 is zg1.png against zg.png, the reverse.
     */
    public static final int[] systemImages = new int[]{36, 38, 35};
    public static final int[] systemAltImages = new int[]{37, 39, 34};
    public static final int[] loadingImages = new int[]{40, 41, 42, 43};
    public static int[] questionImages = new int[]{45, 46, 47, 48, 49};
    public static final int[] difficultyMenuImages = new int[]{50, 51, 52};
    public static final int[] galleryImages = new int[]{53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64};
    public static final int[] backgroundImages = new int[]{65, 66, 67, 68, 69};
    /**
     * 70, 72, 71 give easy.png, normal.png, hard.png, so the slots follow that order, not table
     * order.
     */
    public static final int[] difficultyImages = new int[]{70, 72, 71};
    public static final int[] hudImages = new int[]{73, 74, 75};
    public static final int[] selectionImages = new int[]{76, 77, 78, 79, 80, 81};
    /**
     * Slot 0 is 83 (bjg.png), slots 1–5 are 87–91, and the caidai images at 84–86 come last.
     */
    public static final int[] ratingImages = new int[]{83, 87, 88, 89, 90, 91, 84, 85, 86};
    /**
     * Trailing numbers give the position of each row's first path, and every row holds three
     * paths. Group values must stay within 0–95. Inserting a path shifts every later position and
     * quietly repoints the groups above.
     */
    public static final String[] imagePaths = new String[]{
            "/Image/piantou/bj1.png", "/Image/piantou/p1.png", "/Image/piantou/r1.png",        // 0
            "/Image/piantou/r2.png", "/Image/piantou/s.png", "/Image/piantou/z1.png",          // 3
            "/Image/piantou/z2.png", "/Image/piantou/z3.png", "/Image/piantou/z4.png",         // 6
            "/Image/piantou/yyy2.png", "/Image/Mainmenu/g.png", "/Image/Mainmenu/g2.png",      // 9
            "/Image/Mainmenu/k.png", "/Image/Mainmenu/k2.png", "/Image/Mainmenu/menu_biao_1.png", // 12
            "/Image/Mainmenu/menu_biao_2.png", "/Image/Mainmenu/menu_bj.png", "/Image/Mainmenu/r.png", // 15
            "/Image/Mainmenu/shouzhi.png", "/Image/Mainmenu/z1.png", "/Image/Mainmenu/z2.png",  // 18
            "/Image/Mainmenu/kuang.png", "/Image/menu2/Gallery.png", "/Image/menu2/Galleryw.png", // 21
            "/Image/menu2/match.png", "/Image/menu2/matchw.png", "/Image/menu2/story.png",     // 24
            "/Image/menu2/storyw.png", "/Image/menu2/z31.png", "/Image/menu2/z31w.png",        // 27
            "/Image/menu2/z32.png", "/Image/menu2/z32w.png", "/Image/menu2/z33.png",           // 30
            "/Image/menu2/z33w.png", "/Image/system/zg.png", "/Image/system/zg1.png",          // 33
            "/Image/system/zh.png", "/Image/system/zh1.png", "/Image/system/zk.png",           // 36
            "/Image/system/zk1.png", "/Image/loading/d1.png", "/Image/loading/d2.png",          // 39
            "/Image/loading/d3.png", "/Image/loading/d4.png", "/Image/duihua.png",             // 42
            "/Image/Wenti/frame1.png", "/Image/Wenti/right.png", "/Image/Wenti/wrong.png",     // 45
            "/Image/Wenti/xz1.png", "/Image/Wenti/xz1xz.png", "/Image/wenti2/k01.png",         // 48
            "/Image/wenti2/z01.png", "/Image/wenti2/z02.png", "/Image/hualang/hlbj.png",       // 51
            "/Image/hualang/t1.png", "/Image/hualang/t2.png", "/Image/hualang/t3.png",         // 54
            "/Image/hualang/t4.png", "/Image/hualang/t5.png", "/Image/hualang/t6.png",         // 57
            "/Image/hualang/t7.png", "/Image/hualang/t8.png", "/Image/hualang/t9.png",         // 60
            "/Image/hualang/t10.png", "/Image/hualang/pager.png", "/Background/back1.png",   // 63
            "/Background/back2.png", "/Background/back3.png", "/Background/back4.png",        // 66
            "/Background/back5.png", "/Background/easy.png", "/Background/hard.png",            // 69
            "/Background/normal.png", "/Image/gold.png", "/Image/num.png",                      // 72
            "/Image/timer.png", "/Image/xuank.png", "/Image/xuankxz.png",                      // 75
            "/Image/z1.png", "/Image/z1z.png", "/Image/z2.png",                                 // 78
            "/Image/z2z.png", "/Image/sign.png", "/Image/pingjia/bjg.png",                      // 81
            "/Image/pingjia/caidai1.png", "/Image/pingjia/caidai2.png", "/Image/pingjia/caidai3.png", // 84
            "/Image/pingjia/jg.png", "/Image/pingjia/lh.png", "/Image/pingjia/yx.png",          // 87
            "/Image/pingjia/yz.png", "/Image/pingjia/tj.png", "/Image/Wenti/menu2_back.png",    // 90
            "/Animation/hmbb_01.png", "/Animation/pdx_01.png", "/Animation/zyg_01.png"          // 93
    };
}

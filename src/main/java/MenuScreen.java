/*
 * Builds a paged menu with one entry per non-null URL, plus two one-message dialogs, all kept in
 * static fields. buildMenu loads every title, icon, caption and badge by id, then compacts entries
 * with a URL into urls and menuItems so that page i opens urls[i]. run asks the platform to open
 * pendingUrl.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {
    static MenuItem activeItem;
    static MenuItem[] menuItems;
    static String pendingUrl;
    static int delayTicks;
    static int resultCode;
    static int pageIndex;
    public static int selectedIndex;
    static String[] urls;
    static MenuItem failedDialog;
    static MenuItem openingDialog;
    static Image leftIcon;
    static Image rightIcon;
    static int rowHeight;
    static int[][] colorTable;
    static int pageCount;

    public final void run() {
        // resultCode changes only on refusal; pendingUrl must be set before this runs.
        if (!GameApp.requestPlatformUrl(pendingUrl)) {
            resultCode = -1;
        }

    }

    public static void buildMenu(int[] titleIds, int[] iconIds, int[] captionIds, int[] badgeIds, String[] urls, int firstExtra, int secondExtra) {
        // Texts and images are loaded for every title id, and the urls loop then indexes those
        // arrays, so urls must be no longer than titleIds.
        int count = titleIds.length;
        String[] titles = new String[count];
        Image[] icons = new Image[count];
        String[] captions = new String[count];
        Image[] badges = new Image[count];

        for (int index = 0; index < count; ++index) {
            titles[index] = Screen.getText(titleIds[index]);
            icons[index] = Screen.loadImage(iconIds[index]);
            captions[index] = Screen.getText(captionIds[index]);
            badges[index] = Screen.loadImage(badgeIds[index]);
        }

        MenuScreen.urls = urls;
        pageCount = 0;

        for (int index = 0; index < urls.length; ++index) {
            if (urls[index] != null) {
                ++pageCount;
            }
        }

        rowHeight = 34;
        int arrowSpace = 0;
        if (pageCount > 1) {
            leftIcon = Screen.loadImage(65573);
            rightIcon = Screen.loadImage(65574);
            // With more than one page, both arrow icons plus 10 pixels are kept free, so items lay
            // out narrower.
            arrowSpace = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        // The field is replaced by the compacted array while the loop still reads the parameter:
        // {a, null, b} yields pages a and b, with page 1 built from index 2.
        MenuScreen.urls = new String[pageCount];
        menuItems = new MenuItem[pageCount];
        int itemIndex = 0;

        for (int index = 0; index < urls.length; ++index) {
            if (urls[index] != null) {
                MenuScreen.urls[itemIndex] = urls[index];
                int hasBadge = 0;
                Image icon = null;
                if (icons[index] != null) {
                    icon = icons[index];
                }

                String title = null;
                if (titles[index] != null) {
                    title = titles[index];
                }

                Image badge = null;
                if (badges[index] != null) {
                    badge = badges[index];
                    hasBadge = 1;
                }

                String caption = null;
                if (captions[index] != null) {
                    caption = captions[index] + Screen.getSuffix(2);
                }

                MenuItem item = new MenuItem();
                item.init(MenuItem.MULTI_LINE, 2, hasBadge);
                item.setTitle(title, icon, MenuItem.ALIGN_CENTER);
                // With a badge, the image takes row 0 and the caption row 1; without one, the
                // caption takes row 0.
                if (badge != null) {
                    item.setItem(0, 1, null, new Image[]{badge}, 0);
                    item.setItem(1, 1, caption, null, 0);
                } else {
                    item.setItem(0, 1, caption, null, 0);
                }

                item.setKeyCode(34, 0);
                item.setKeyCode(5, 1);
                item.layout(Screen.getWidth() - arrowSpace, Screen.getHeight());
                menuItems[itemIndex] = item;
                ++itemIndex;
            }
        }

        // Both dialogs share this header and layout and differ only in their message text.
        String header = Screen.getText(52);
        openingDialog = new MenuItem();
        openingDialog.init(MenuItem.MULTI_LINE, 1, 0);
        openingDialog.setTitle(header, (Image) null, MenuItem.ALIGN_CENTER);
        openingDialog.setItem(0, 1, Screen.getText(250), null, 0);
        openingDialog.setKeyCode(1, 0);
        openingDialog.layout(Screen.getWidth(), Screen.getHeight());
        failedDialog = new MenuItem();
        failedDialog.init(MenuItem.MULTI_LINE, 1, 0);
        failedDialog.setTitle(header, (Image) null, MenuItem.ALIGN_CENTER);
        failedDialog.setItem(0, 1, Screen.getText(251), null, 0);
        failedDialog.setKeyCode(1, 0);
        failedDialog.layout(Screen.getWidth(), Screen.getHeight());
    }
}

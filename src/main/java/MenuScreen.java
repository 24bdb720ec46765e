import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {
    static MenuItem activeItem;
    static MenuItem[] menuItems;
    static String pendingText;
    static int delayTicks;
    static int resultCode;
    static int pageIndex;
    public static int selectedIndex;
    static String[] labels;
    static MenuItem secondaryMenu;
    static MenuItem primaryMenu;
    static Image leftIcon;
    static Image rightIcon;
    static int rowHeight;
    static int[][] colorTable;
    static int labelCount;

    public final void run() {
        if (!GameApp.requestPlatformUrl(pendingText)) {
            resultCode = -1;
        }

    }

    public static void buildMenu(int[] titleIds, int[] iconIds, int[] captionIds, int[] badgeIds, String[] labels, int firstExtra, int secondExtra) {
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

        MenuScreen.labels = labels;
        labelCount = 0;

        for (int index = 0; index < labels.length; ++index) {
            if (labels[index] != null) {
                ++labelCount;
            }
        }

        rowHeight = 34;
        int arrowSpace = 0;
        if (labelCount > 1) {
            leftIcon = Screen.loadImage(65573);
            rightIcon = Screen.loadImage(65574);
            arrowSpace = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        MenuScreen.labels = new String[labelCount];
        menuItems = new MenuItem[labelCount];
        int itemIndex = 0;

        for (int index = 0; index < labels.length; ++index) {
            if (labels[index] != null) {
                MenuScreen.labels[itemIndex] = labels[index];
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
                    String text = captions[index];
                    caption = text + Screen.getSuffix(2);
                }

                MenuItem item = new MenuItem();
                item.init(1, 2, hasBadge);
                item.setTitle(title, icon, 1);
                if (badge != null) {
                    item.setItem(0, 1, (String) null, new Image[]{badge}, 0);
                    item.setItem(1, 1, caption, (Image[]) null, 0);
                } else {
                    item.setItem(0, 1, caption, (Image[]) null, 0);
                }

                item.setKeyCode(34, 0);
                item.setKeyCode(5, 1);
                item.layout(Screen.getWidth() - arrowSpace, Screen.getHeight());
                menuItems[itemIndex] = item;
                ++itemIndex;
            }
        }

        String header = Screen.getText(52);
        primaryMenu = new MenuItem();
        primaryMenu.init(1, 1, 0);
        primaryMenu.setTitle(header, (Image) null, 1);
        primaryMenu.setItem(0, 1, Screen.getText(250), (Image[]) null, 0);
        primaryMenu.setKeyCode(1, 0);
        primaryMenu.layout(Screen.getWidth(), Screen.getHeight());
        secondaryMenu = new MenuItem();
        secondaryMenu.init(1, 1, 0);
        secondaryMenu.setTitle(header, (Image) null, 1);
        secondaryMenu.setItem(0, 1, Screen.getText(251), (Image[]) null, 0);
        secondaryMenu.setKeyCode(1, 0);
        secondaryMenu.layout(Screen.getWidth(), Screen.getHeight());
    }
}

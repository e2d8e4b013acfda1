package agent.task;

import menu.MenuInfo;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.MenuPopup;

/**
 * A library copy (an appcompat menu's item action) moved out of SetupTask unchanged: no job reaches
 * it. It stays outside the build.
 */
final class SetupTaskMenuAction {
  public Object first;
  public Object second;
  public Object third;
  public Object fourth;

  public final void run() {
    switch (0) {
      default:

        MenuInfo menuInfo = (MenuInfo) this.second;
        if (menuInfo != null) {
          androidx.appcompat.widget.TargetHolder menuHost = (androidx.appcompat.widget.TargetHolder) this.first;
          ((MenuPopup) menuHost.target).closingMenu = true;
          menuInfo.menu.close(false);
          ((MenuPopup) menuHost.target).closingMenu = false;
        }
        MenuItemModel menuItem = (MenuItemModel) this.third;
        // performItemAction runs only for an enabled item that has a submenu.
        if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
          ((MenuModel) this.fourth).performItemAction(menuItem, null, 4);
          return;
        }
        return;
    }
  }
}

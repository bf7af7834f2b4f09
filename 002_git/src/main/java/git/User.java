/*
 * Holds a user's id, name, a caller-supplied checkbox menu item and a menu titled with that name.
 * It also keeps a boolean state that starts true and a list of orders that refreshMenu rebuilds
 * together with the menu's items.
 */
package git;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.util.ArrayList;

public class User {

    private int id = -1;
    private CheckboxMenuItem checkboxMenuItem = null;
    private Menu menu = null;
    private String username = null;
    private boolean state = true;
    private ArrayList<Order> orders = null;

    public User(int id, String username, CheckboxMenuItem checkboxMenuItem) {
        this.id = id;
        this.username = username;
        this.checkboxMenuItem = checkboxMenuItem;
        menu = new Menu(username);
        orders = new ArrayList<>();
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public Menu getMenu() {
        return menu;
    }

    public CheckboxMenuItem getCheckboxMenuItem() {
        return checkboxMenuItem;
    }

    public int getId() {
        return id;
    }

    /**
     * Clears the menu and the orders, then adds one Order per index of ids, with its item added to
     * the menu. actions is read at the same index, so it must be at least as long as ids. An empty
     * ids array leaves both empty.
     */
    public void refreshMenu(int[] ids, int[] actions) {
        if (menu != null) {
            menu.removeAll();
            orders.clear();
            for (int i = 0; i < ids.length; i++) {
                Order order = new Order(ids[i],actions[i]);
                orders.add(order);
                menu.add(order.getMenuItem());
            }
        }
    }
    
    /**
     * Returns the list itself, so a held reference sees each rebuild by refreshMenu.
     */
    public ArrayList<Order> getOrders(){
        return orders;
    }
}

// Stand-in for the host platform's tab control: the key of the current tab page.
package kd.bos.form.container;

public class Tab {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }
}

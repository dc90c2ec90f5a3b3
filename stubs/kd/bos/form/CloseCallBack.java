// Stand-in for the host platform's close callback: the plugin class and action to call when a form closes.
package kd.bos.form;

public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }
}

// Stand-in for the host platform's message box button options.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}

// Stand-in for the host platform's form plug-in base: the plug-in a confirm answer goes back to.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}

// Stand-in for the sitbp base app's ProcessHandler: the progress bar of a multi-thread task.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.form.IFormView;

public interface ProcessHandler {

    /** The handler of a run without a form: there is no progress bar to drive. */
    ProcessHandler DEFAULT = new ProcessHandler() {
        @Override
        public void open(IFormView view, String caption, Map<String, Object> cond) {
        }

        @Override
        public void progress(int finished, int total) {
        }

        @Override
        public void close(Map<String, Object> params) {
        }
    };

    void open(IFormView view, String caption, Map<String, Object> cond);

    void progress(int finished, int total);

    void close(Map<String, Object> params);
}

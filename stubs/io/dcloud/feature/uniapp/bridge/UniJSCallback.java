// Stand-in for the uni-app host's SDK callback, which no registry serves: the host hands one in
// with each call, and invoke passes the reply back to the page's JavaScript.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}

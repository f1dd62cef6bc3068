// Stand-in for the uni-app host's SDK module base class, which no registry serves. The host
// creates each registered subclass; nothing of it is called by this plug-in.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
}

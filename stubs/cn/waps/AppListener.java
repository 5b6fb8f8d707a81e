// Stand-in for the ad network's SDK (cn.waps), which no registry serves.
package cn.waps;

public interface AppListener {
    void onOffersClose();
}

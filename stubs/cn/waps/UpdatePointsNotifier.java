// Stand-in for the ad network's SDK (cn.waps), which no registry serves.
package cn.waps;

public interface UpdatePointsNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}

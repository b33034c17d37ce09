/*
 * One subscription offer: its id, title, price text (empty until set), sort key and billing
 * SkuDetails. sort orders a list in place by ascending sort value, and Collections.sort is stable,
 * so entries with equal keys keep their order.
 */
package pl.melterel.template;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SubsData {
    public String id;
    public String title;
    public String price = "";
    public int sort;
    public SkuDetails skuDetails;

    public static void sort(ArrayList<SubsData> list) {
        Collections.sort(list, new Comparator<SubsData>() {
            @Override
            public int compare(SubsData a, SubsData b) {
                return Integer.compare(a.sort, b.sort);
            }
        });
    }
}

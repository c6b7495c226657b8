/*
 * Shows a list of purchasable products and starts a purchase when a row's button is clicked.
 * onAttach takes the billing client from the hosting MainActivity. onViewCreated sets up the list
 * and sends a details query for four fixed product ids, whose answer reaches SkuQueryListener;
 * that listener fills skuAdapter and skuDetailsById or shows emptyView. A click on a row's button
 * passes that row's product to purchase, which checks the client and the request, waits up to five
 * seconds for a buy intent and launches ProxyBillingActivity with it.
 */
package app.billing.ui;

import a.b.k.v;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.util.BillingHelper;
import com.belberio.app.daf.MainActivity;
import com.belberio.app.daf.R;

import b.a.a.a.d;
import b.a.a.a.e;
import b.a.a.a.f;
import b.a.a.a.i;
import b.a.a.a.j;
import b.a.a.a.m;
import b.a.a.a.p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DonateFragment extends Fragment {

    public RecyclerView recyclerView;
    public TextView emptyView;
    public ProgressBar progressBar;

    public SkuAdapter skuAdapter;
    /**
     * Filled by SkuQueryListener, keyed by the value of a() on each product detail; a repeated key
     * keeps the last detail put.
     */
    public Map<String, p> skuDetailsById = new HashMap<>();

    /**
     * Set once in onAttach; onViewCreated and purchase both cast it to BillingClientImpl, so the
     * activity must hand over that implementation.
     */
    public BillingClient billingClient;

    public DonateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donate, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException here.
        BillingClient client = ((MainActivity)context).getBillingClient();
        // A null client fails at attach time rather than later, inside onViewCreated or purchase.
        if (client == null) throw new NullPointerException();
        billingClient = client;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with no rows; rows appear only after SkuQueryListener receives a
        // successful answer.
        skuAdapter = new SkuAdapter();

        emptyView = view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setAdapter(skuAdapter);
        // Two columns on normal-size screens in landscape
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            // Every other case, such as a large screen in landscape or any screen in portrait,
            // gets a single-column list.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                float density = getResources().getDisplayMetrics().density;
                int pos = parent.getChildAdapterPosition(view);
                // Offsets are in dp scaled by density: with a density of 2.0 the first row gets 20
                // px above it and every other row 10 px.
                outRect.top = (int) (pos == 0 ? 10 * density : 5 * density);
                // The last row gets 10 dp below it and every other row 5 dp.
                outRect.bottom = (int) (pos == state.getItemCount()-1 ? 10 * density : 5 * density);
            }
        });

        // These ids are only the request; the adapter later shows whatever details the answer
        // returns, in the returned order.
        List<String> ids = new ArrayList<>();
        ids.add("no_advertisement");
        ids.add("bluetooth_headset");
        ids.add("record");
        ids.add("background");

        ArrayList<String> skuIdList = new ArrayList<>(ids);
        emptyView.setVisibility(View.GONE);
        // The progress bar stays visible until the listener is called, and the listener hides it
        // on every path.
        progressBar.setVisibility(View.VISIBLE);
        // The listener is called directly with -1 or 5 on the first two branches; on the third it
        // is handed to both i and j, together with 30000L.
        SkuQueryListener listener = new SkuQueryListener(this);
        BillingClientImpl client = (BillingClientImpl) billingClient;
        // When client.isReady() is false, no query is sent and the listener gets -1 at once. The
        // fragment then shows the text from v.d(-1) in emptyView.
        if (!client.isReady()) {
            listener.a(-1, null);
        } else if (TextUtils.isEmpty("inapp")) {
            BillingHelper.c("BillingClient", "Please fix the input params. SKU type can't be empty.");
            listener.a(5, null);
        } else {
            client.executeAsync(new i(client, "inapp", skuIdList, listener), 30000L, new j(client, listener));
        }
    }

    /**
     * Starts the purchase flow for one product. Every nonzero result, whichever branch it comes
     * from, goes through v.d and is shown with v.showToast at the end.
     */
    public void purchase(p sku) {
        // Only these three ids are blocked when v.l(getActivity()) is true; bluetooth_headset and
        // any other id always go on to the purchase flow.
        switch (sku.a()) {
            case "no_advertisement":
            case "background":
            case "record":
                if(!v.l(getActivity())) {
                    break;
                } else {
                    v.showToast(getActivity(), "Already premium");
                    return ;
                }
        }

        // Build the purchase request and launch the buy intent
        m params = new m();
        // Only params.c carries a value, the clicked product; with d null, f false, e null and g
        // zero, isSubscriptionUpdate and hasExtraParams below are both false for this call.
        params.a = null;
        params.b = null;
        params.c = sku;
        params.d = null;
        params.e = null;
        params.f = false;
        params.g = 0;
        Activity activity = getActivity();
        BillingClientImpl client = (BillingClientImpl) billingClient;
        int result;
        // With the client not ready no request is built, and -1 falls through to the toast at the
        // end.
        if (!client.isReady()) {
            result = -1;
            client.a(result);
        } else {
            p details = params.c;
            // Type and id come from the product when one is set, and from params.b and params.a
            // only otherwise.
            String skuType = details != null ? details.b_4.optString("type") : params.b;
            String skuId = details != null ? details.a() : params.a;
            boolean hasRewardToken = details != null && details.b_4.has("rewardToken");
            boolean isSubscriptionUpdate = params.d != null;
            boolean hasExtraParams = params.f || params.e != null || params.g != 0;
            // The checks run in this order and the first one that fails decides the result: 5 for
            // a missing id or type, -2 for a feature the client lacks; for example a product of
            // type "subs" with client.i false gives -2.
            if (skuId == null) {
                BillingHelper.c("BillingClient", "Please fix the input params. SKU can't be null.");
                client.a(5);
                result = 5;
            } else if (skuType == null) {
                BillingHelper.c("BillingClient", "Please fix the input params. SkuType can't be null.");
                client.a(5);
                result = 5;
            } else if (skuType.equals("subs") && !client.i) {
                BillingHelper.c("BillingClient", "Current client doesn't support subscriptions.");
                client.a(-2);
                result = -2;
            } else if (isSubscriptionUpdate && !client.j) {
                BillingHelper.c("BillingClient", "Current client doesn't support subscriptions update.");
                client.a(-2);
                result = -2;
            } else if ((hasExtraParams || hasRewardToken) && !client.k) {
                BillingHelper.c("BillingClient", "Current client doesn't support extra params for buy intent.");
                client.a(-2);
                result = -2;
            } else {
                BillingHelper.b("BillingClient", "Constructing buy intent for " + skuId + ", item type: " + skuType);
                Future future;
                // client.k chooses the request form: with it, every extra is packed into one
                // Bundle for d; without it, e is used for a replacement and f for a plain
                // purchase.
                if (client.k) {
                    Bundle extraParams = new Bundle();
                    if (params.b() != 0) {
                        extraParams.putInt("prorationMode", params.b());
                    }
                    if (params.a() != null) {
                        extraParams.putString("accountId", params.a());
                    }
                    if (params.c()) {
                        extraParams.putBoolean("vr", true);
                    }
                    String oldSku = params.d;
                    if (oldSku != null) {
                        extraParams.putStringArrayList("skusToReplace",
                                new ArrayList<>(Arrays.asList(new String[]{oldSku})));
                    }
                    extraParams.putString("libraryVersion", "1.2.2");
                    if (hasRewardToken) {
                        extraParams.putString("rewardToken", details.b_4.optString("rewardToken"));
                        int childDirected = client.e;
                        if (childDirected != 0) {
                            extraParams.putInt("childDirected", childDirected);
                        }
                        int underAgeOfConsent = client.f;
                        if (underAgeOfConsent != 0) {
                            extraParams.putInt("underAgeOfConsent", underAgeOfConsent);
                        }
                    }
                    // apiVersion is 7 when params.c() is true and 6 otherwise; the same condition
                    // adds the "vr" extra above.
                    int apiVersion = params.c() ? 7 : 6;
                    future = client.executeAsync(new d(client, apiVersion, skuId, skuType, extraParams), 5000L, null);
                } else if (isSubscriptionUpdate) {
                    future = client.executeAsync(new e(client, params, skuId), 5000L, null);
                } else {
                    future = client.executeAsync(new f(client, skuId, skuType), 5000L, null);
                }
                try {
                    // Waits at most 5000 ms for the Bundle; a timeout or cancellation lands in the
                    // first catch with -3, any other exception in the second with -1.
                    Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                    // Only a result of 0 leads to launching ProxyBillingActivity; any other code
                    // is passed to client.a and later shown as a toast.
                    result = BillingHelper.a(buyIntentBundle, "BillingClient");
                    if (result != 0) {
                        String message = "Unable to buy item, Error response code: " + result;
                        client.a(result);
                    } else {
                        // The outcome of the launched flow does not come back to this method; a
                        // result of 0 here only means the intent was started.
                        Intent intent = new Intent(activity, ProxyBillingActivity.class);
                        intent.putExtra("result_receiver", client.n);
                        intent.putExtra("BUY_INTENT",
                                (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                        activity.startActivity(intent);
                        result = 0;
                    }
                } catch (TimeoutException | CancellationException ex) {
                    String message = "Time out while launching billing flow: ; for sku: " + skuId
                            + "; try to reconnect";
                    result = -3;
                    client.a(result);
                } catch (Exception ex) {
                    String message = "Exception while launching billing flow: ; for sku: " + skuId
                            + "; try to reconnect";
                    client.a(-1);
                    result = -1;
                }
            }
        }
        if (result != 0) {
            v.showToast(getActivity(), v.d(result));
        }
    }

    /**
     * Rows are backed by skus, which SkuQueryListener clears and refills as a whole before
     * notifying.
     */
    public class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.SkuViewHolder> {
        public List<p> skus = new ArrayList<>();

        @Override
        public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sku_details_row, parent, false);
            return new SkuViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SkuViewHolder holder, int position) {
            p sku = skus.get(position);

            // Title, description and the button's price text are read from the product's b_4
            // values by key.
            holder.titleView.setText(sku.b_4.optString("title"));
            holder.descriptionView.setText(sku.b_4.optString("description"));
            holder.stateButton.setText(sku.b_4.optString("price"));
        }

        @Override
        public int getItemCount() {
            return skus.size();
        }

        public class SkuViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView descriptionView;
            public Button stateButton;
            public SkuViewHolder(View v) {
                super(v);

                titleView = v.findViewById(R.id.title);
                descriptionView = v.findViewById(R.id.description);
                stateButton = v.findViewById(R.id.state_button);
                stateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so the click buys the product at the
                        // row's current index even after rows were rebound.
                        int pos = getAdapterPosition();
                        p sku = skus.get(pos);
                        purchase(sku);
                    }
                });
            }
        }
    }
}

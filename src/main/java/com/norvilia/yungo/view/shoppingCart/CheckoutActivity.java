/*
 * Screen that only shows the checkout layout and gives its toolbar a back arrow that closes it.
 */
package com.norvilia.yungo.view.shoppingCart;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;

public class CheckoutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        Toolbar toolbar = findViewById(R.id.shopping_cart_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // No setResult is called, so a caller waiting for a result gets RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}

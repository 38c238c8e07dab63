package co.ixmelix.bigchat.bigchat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists every region libphonenumber knows, named in the device's language and sorted by name.
 * A tap returns RESULT_OK with the String extras "locale" (upper-case region, e.g. "GB"), "code"
 * (calling code digits, e.g. "44") and "country" (the shown name).
 */
public class CountryListActivity extends BaseActivity {

    private CountryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);

        allowActionBarBack();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        ArrayList<CountryItem> items = new ArrayList<>();
        for (String region : phoneUtil.getSupportedRegions()) {
            CountryItem item = new CountryItem();
            // Supported regions are already upper case, e.g. "GB".
            item.locale = region;
            item.code = String.valueOf(phoneUtil.getCountryCodeForRegion(region));
            // Named in the device's language. A region the platform cannot name gives its code.
            item.name = new Locale("", region).getDisplayCountry();
            items.add(item);
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(items, (a, b) -> collator.compare(a.name, b.name));

        adapter = new CountryAdapter(this, R.layout.normal_list_cell, items);

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CountryItem item = adapter.getItem(position);
            Intent data = new Intent();
            data.putExtra("locale", item.locale);
            data.putExtra("code", item.code);
            data.putExtra("country", item.name);
            setResult(RESULT_OK, data);
            finish();
        });

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs asynchronously; the list updates when results are published.
                adapter.getFilter().filter(s);
                return true;
            }
        });
    }
}

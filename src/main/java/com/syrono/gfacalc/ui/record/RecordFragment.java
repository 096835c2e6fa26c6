/*
 * Shows the user's history or charge records in a table fetched on demand. Each button empties the
 * table and asks RecordViewModel for one record kind. The view model answers through a tip stream,
 * shown in a text view, and a separate list stream for each kind. Every list delivery builds a
 * fresh themed TableAdapter. Observers are tied to the view lifecycle, and onResume resets the tip
 * and empties the table.
 */
package com.syrono.gfacalc.ui.record;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrono.gfacalc.R;
import com.syrono.gfacalc.table.TableAdapter;

public class RecordFragment extends Fragment {
    private RecordViewModel recordViewModel = null;
    private RecyclerView table = null;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to the fragment, so it outlives view recreation and its last
        // posted lists are redelivered to new observers.
        recordViewModel = new ViewModelProvider(this).get(RecordViewModel.class);
        View root = inflater.inflate(R.layout.fragment_record, container, false);
        final TextView output = root.findViewById(R.id.record_output);
        recordViewModel.getTip().observe(getViewLifecycleOwner(), stringHelper -> output.setText(stringHelper.obtainString(requireActivity())));
        final Button his_button = root.findViewById(R.id.record_button_history);
        table = root.findViewById(R.id.record_table);
        his_button.setOnClickListener(v -> {
            // Removing the adapter first makes the old table disappear while the request runs, and
            // the table stays empty if the reply has no data.
            table.setAdapter(null);
            recordViewModel.history();
        });

        recordViewModel.getHistory().observe(getViewLifecycleOwner(), data -> {
            table.setLayoutManager(new LinearLayoutManager(requireActivity()));
            TableAdapter adapter = new TableAdapter(data, true,true);
            // One TypedValue is reused for all three theme lookups. Each colour is read from data
            // right after its resolveAttribute call, before the next call overwrites it.
            TypedValue typedValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(R.attr.colorHeader, typedValue, true);
            adapter.set_header_color(typedValue.data);
            requireContext().getTheme().resolveAttribute(R.attr.colorTable, typedValue, true);
            adapter.set_body_color(typedValue.data);
            requireContext().getTheme().resolveAttribute(R.attr.colorBorder, typedValue, true);
            adapter.set_divider_color(typedValue.data);
            adapter.transfer_header(requireActivity());
            // Only the history table gets transfer_data with 0; the charge table below calls
            // transfer_header alone.
            adapter.transfer_data(requireActivity(), 0);
            table.setAdapter(adapter);
        });

        final Button cha_button = root.findViewById(R.id.record_button_recharge);
        cha_button.setOnClickListener(v -> {
            table.setAdapter(null);
            recordViewModel.charge();
        });

        recordViewModel.getCharge().observe(getViewLifecycleOwner(), data -> {
            table.setLayoutManager(new LinearLayoutManager(requireActivity()));
            TableAdapter adapter = new TableAdapter(data, true,true);
            TypedValue typedValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(R.attr.colorHeader, typedValue, true);
            adapter.set_header_color(typedValue.data);
            requireContext().getTheme().resolveAttribute(R.attr.colorTable, typedValue, true);
            adapter.set_body_color(typedValue.data);
            requireContext().getTheme().resolveAttribute(R.attr.colorBorder, typedValue, true);
            adapter.set_divider_color(typedValue.data);
            adapter.transfer_header(requireActivity());
            table.setAdapter(adapter);
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment resets the tip and drops any table, so records appear only
        // after a fresh button press.
        recordViewModel.clearTip();
        table.setAdapter(null);
    }
}

/*
 * Reads the table field and its task from the launching extras, parses the field's table JSON into
 * one SubTasks object with Gson, and gives its body rows and head columns to TableItemsAdapter.
 * Starting the location picker goes through startActivityForResult, which records the row, so that
 * onActivityResult can write the picked place into that row. It then serializes the whole table
 * back into the field and refreshes the adapter. Public getters expose the task, the field and the
 * parsed table to code that holds this activity.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.obvalin.R;
import com.obvalin.adapter.TableItemsAdapter;
import com.obvalin.model.BodyList;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Location;
import com.obvalin.model.subtask.SubTasks;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Shows a table custom field, a row of cells each, with the buttons that complete, cancel or
 * revert a row (TableItemsAdapter saves them); hands the field back with RESULT_OK.
 */
public class TableItemsActivity extends BaseActivity {
    private Task currentTask;
    private CustomField currentTaskCustomField;
    private SubTasks subTasks;
    private TableItemsAdapter tableItemsAdapter;
    /**
     * Row of the most recent address picker. Only startActivityForResult sets it, and it stays 0
     * until then.
     */
    private int addressRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_items);
        Bundle bundle = getIntent().getExtras();
        currentTaskCustomField = bundle.getParcelable(CustomField.class.getName());
        currentTask = bundle.getParcelable(Task.class.getName());
        // The JSON parsed here is whatever Utils.assign returns for the field's fleet data and
        // data. The resulting subTasks is the only copy that onActivityResult edits and
        // re-serializes.
        subTasks = new Gson().fromJson(Utils.assign(currentTaskCustomField.getFleet_data(), currentTaskCustomField.getData()), SubTasks.class);
        ((TextView) findViewById(R.id.tvTitle)).setText(currentTaskCustomField.getLabelName(this));
        findViewById(R.id.llBack).setOnClickListener(view -> performBackAction());
        RecyclerView rvTableItems = findViewById(R.id.rvTableItems);
        rvTableItems.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same body and head list objects that onActivityResult later reads.
        // An absent is_edit_task extra reads as false.
        tableItemsAdapter = new TableItemsAdapter(this, subTasks.getBody(), subTasks.getHead(), bundle.getBoolean("is_edit_task"));
        rvTableItems.setAdapter(tableItemsAdapter);
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public CustomField getCurrentTaskCustomField() {
        return currentTaskCustomField;
    }

    public SubTasks getSubTasks() {
        return subTasks;
    }

    /**
     * A location cell's address picker (request 520) is told the cell's row; its answer goes there.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // A picker intent without a "position" extra records row 0.
        if (requestCode == 520) addressRow = intent.getIntExtra("position", 0);
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * The picked place becomes the value of the row's location cell, shown with its address.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and other request codes change nothing beyond the base handling.
        if (requestCode != 520 || resultCode != RESULT_OK) return;
        Location location = data.getParcelableExtra(Location.class.getName());
        BodyList row = subTasks.getBody().get(addressRow);
        // Only the first column whose head type is "location" receives the place. For example,
        // with head types text, location, location, column 1 is set and column 2 is left alone. A
        // row with no location column keeps its cells, but it is still re-serialized below.
        for (int column = 0; column < row.size(); column++) {
            if ("location".equals(subTasks.getHead().get(column).getType())) {
                row.get(column).setVal(new Gson().toJson(location));
                break;
            }
        }
        // Writing the whole table back into fleet_data is what lets performBackAction return the
        // change with the field.
        currentTaskCustomField.setFleet_data(new Gson().toJson(subTasks));
        // The adapter receives the picker's address under the key "add", together with the row it
        // belongs to.
        LinkedTreeMap<String, String> address = new LinkedTreeMap<>();
        address.put("add", data.getStringExtra("address"));
        tableItemsAdapter.updateAdapter(subTasks.getBody(), address, addressRow);
    }

    /**
     * Leaves with the field unless a row is still being saved.
     */
    public void performBackAction() {
        // While the adapter reports that a save is running, back only shows a wait message, and
        // the screen stays open.
        if (tableItemsAdapter.getStatus()) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), findViewById(R.id.rvTableItems), 2);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(CustomField.class.getName(), currentTaskCustomField);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }
}

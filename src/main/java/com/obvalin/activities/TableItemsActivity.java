package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.adapter.TableItemsAdapter;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_items);
        Bundle bundle = getIntent().getExtras();
        currentTaskCustomField = bundle.getParcelable(CustomField.class.getName());
        currentTask = bundle.getParcelable(Task.class.getName());
        subTasks = new Gson().fromJson(Utils.assign(currentTaskCustomField.getFleet_data(), currentTaskCustomField.getData()), SubTasks.class);
        ((TextView) findViewById(R.id.tvTitle)).setText(currentTaskCustomField.getLabelName(this));
        findViewById(R.id.llBack).setOnClickListener(view -> performBackAction());
        RecyclerView rvTableItems = findViewById(R.id.rvTableItems);
        rvTableItems.setLayoutManager(new LinearLayoutManager(this));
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
     * Leaves with the field unless a row is still being saved.
     */
    public void performBackAction() {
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

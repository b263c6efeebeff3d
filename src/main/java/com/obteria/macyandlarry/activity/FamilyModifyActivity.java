/*
 * Edits one entry of the family-number list passed in by the caller and saves the whole list back
 * to the server. The slot is an element of parents, so the edits save() makes to it travel in the
 * list given to FamilyRequester.saveFamilyCodes. A progress indicator is shown before the request
 * and dismissed in the response handler. Request errors go to the base class's default error
 * listener.
 */
package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.FamilyCodeAllResult;
import com.obteria.macyandlarry.entity.FamilyNumAllEntity;
import com.obteria.macyandlarry.request.family.FamilyRequester;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.zhijiao.lingwu.R;

import java.util.List;

/**
 * Edits one family-number slot of the student card: "pos" is the slot, "parents" all the slots;
 * the slots are saved to the server together.
 */
public class FamilyModifyActivity extends BaseActivity {
    private List<FamilyNumAllEntity> parents;
    private FamilyNumAllEntity slot;
    private EditText mobileInput;
    private EditText remarkInput;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_family_modify);
        // pos defaults to 0 and must be a valid index into parents.
        int pos = getIntent().getIntExtra("pos", 0);
        parents = (List<FamilyNumAllEntity>) getIntent().getSerializableExtra("parents");
        slot = parents.get(pos);
        // The order is one-based: the slot at index 0 is saved with order 1.
        slot.setOrder(pos + 1);
        ((TextView) findViewById(R.id.title)).setText(slot.getName());
        mobileInput = (EditText) findViewById(R.id.et_family_mobile);
        remarkInput = (EditText) findViewById(R.id.et_family_remark);
        mobileInput.setText(slot.getParent_mobile());
        remarkInput.setText(slot.getRemark());
        findViewById(R.id.btn_family_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Both inputs are trimmed before they are stored on the slot; the other slots are sent
        // unchanged.
        slot.setParent_mobile(mobileInput.getText().toString().trim());
        slot.setRemark(remarkInput.getText().toString().trim());
        showProgress(R.string.waiting);
        FamilyRequester.saveFamilyCodes(this, CacheCleaner.getFamilyCode(), parents,
                new Response.Listener<FamilyCodeAllResult>() {
                    @Override
                    public void onResponse(FamilyCodeAllResult result) {
                        dismissProgress();
                        // On success the screen closes. A failed result shows the server's message
                        // and keeps the screen open for another try. A null result only hides the
                        // progress.
                        if (result != null && result.isSuccess()) {
                            showToast(R.string.family_save_success);
                            finish();
                        } else if (result != null) {
                            showToast(result.getMessage());
                        }
                    }
                }, getDefaultErrorListener());
    }
}

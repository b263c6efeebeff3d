/*
 * Family-number screen: it lists fixed slots for family numbers and fills them from the server by
 * their order. onCreate reads the user and the cached family code and builds the slots. Each
 * onResume requests the numbers again and writes matching results into the slots. Tapping a slot
 * opens FamilyModifyActivity with that position and the adapter's whole list.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.adapter.FamilyNumAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.request.family.FamilyRequester;
import com.obteria.macyandlarry.entity.FamilyCodeAllResult;
import com.obteria.macyandlarry.entity.FamilyNumAllEntity;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.CacheCleaner;
import com.obteria.macyandlarry.util.Logger;
import com.zhijiao.lingwu.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: SettingFamilyActivity 
 * @Description:家庭号首页、添加设置亲情号
 *
 */
public class SettingFamilyActivity extends BaseActivity{
	//用户信息
	private User user;
	//列表显示亲情号
	private ListView listView;
	/**
	 * Given familyNums in initViews; the response handler changes those entries in place and then
	 * calls notifyDataSetChanged on this adapter.
	 */
	private FamilyNumAdapter adapter;
	//所有亲情号
	private List<FamilyNumAllEntity> familyNums = new ArrayList<FamilyNumAllEntity>();
	//家庭号
	private String familyCode;
	
	/**
	 * 初始化界面
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		((TextView) findViewById(R.id.title)).setText(R.string.title_set_family);
		
		ImageButton leftImgBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (leftImgBtn != null) {
            leftImgBtn.setVisibility(View.VISIBLE);
            leftImgBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SettingFamilyActivity.this.finish();
				}
			});
        }
        listView = (ListView)findViewById(R.id.list_view);
        adapter = new FamilyNumAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				//跳转到具体的亲情号设置界面
				Intent intent = new Intent(SettingFamilyActivity.this,FamilyModifyActivity.class);
				intent.putExtra("pos", pos);
				// FamilyModifyActivity receives the tapped position and the adapter's full item
				// list, passed as a Serializable extra.
				intent.putExtra("parents", (Serializable)adapter.getItems());
				startActivity(intent);
			}
		});
       
      //设置默认数据
      int count = CacheCleaner.getFamilyNumCount();
   	  // Each placeholder starts with order "0" and an empty mobile. A cached count of 2 gives
   	  // three slots, and any other count gives five, so a count of 3 also yields five rows.
   	  familyNums.add(new FamilyNumAllEntity("0", "", "亲情号一"));
      familyNums.add(new FamilyNumAllEntity("0", "", "亲情号二"));
      familyNums.add(new FamilyNumAllEntity("0", "", "亲情号三"));
      if(count != 2){//不为2时显示五个
          familyNums.add(new FamilyNumAllEntity("0", "", "亲情号四"));
          familyNums.add(new FamilyNumAllEntity("0", "", "亲情号五"));
      }

      adapter.setItems(familyNums);
	}
	
	/**
	 * @Title: loadFamilyInfo
	 * @Description:加载亲情号列表
	 */
	private void loadFamilyInfo(){
		// Without a cached family code, a parameter-error toast is shown and no request is sent.
		if(TextUtils.isEmpty(familyCode)){
			showToast(R.string.scm_errorinfo_param);
			return;
		}
		FamilyRequester.requestFamilyCodes(this, familyCode, 
				new Response.Listener<FamilyCodeAllResult>() {
					@Override
					public void onResponse(FamilyCodeAllResult response) {
						// An unsuccessful or empty response leaves the slots as they were; network
						// errors are only logged.
						if(response.isSuccess()){
							if(response.getData() != null
									&& response.getData().size() >0){
								for(FamilyNumAllEntity familyNum:response.getData()){
									int order = familyNum.getOrder();
									// Orders are 1-based: order 1 fills index 0, and with five
									// slots only orders 1 to 5 are used while the rest are
									// skipped. A later entry with the same order overwrites an
									// earlier one.
									if(order >0 && order <familyNums.size() + 1){
										familyNums.get(order -1).setOrder(order);
										familyNums.get(order -1).setParent_mobile(familyNum.getParent_mobile());
										familyNums.get(order -1).setRemark(familyNum.getRemark());
									}
								}
								//刷新界面
								adapter.notifyDataSetChanged();
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.error("getFamilyInfo error: "
								+ new VolleyErrorParser().parse(SettingFamilyActivity.this,error));
					}
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_family);
		
		user = AccountHelper.getCurrentUser(this);
		familyCode = CacheCleaner.getFamilyCode();
		initViews();
	}
	
	@Override
	protected void onResume() {
		// Slots are refetched each time the screen comes to the front, but they are not reset
		// first, so a slot the server no longer returns keeps its previous values.
		super.onResume();
		//加载亲情号列表
		loadFamilyInfo();
	}
}

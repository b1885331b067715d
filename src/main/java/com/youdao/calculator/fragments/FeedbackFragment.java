/*
 * Feedback chat screen built on a Conversation from a feedback library. initControls gets the
 * default conversation, attaches a ReplyAdapter that reads the conversation's reply list on every
 * call, and syncs. When the network is up, the send button adds the typed text as a user reply and
 * syncs. Offline, it shows a toast whose text depends on the input: the vendor for one exact
 * keyword, a local SymjaManager result for text containing "(", or the standard message otherwise.
 * Syncs also run on pull-to-refresh and whenever the fragment becomes visible again, and each sync
 * scrolls the list to the newest reply.
 */
package com.youdao.calculator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.youdao.calculator.R;
import com.youdao.calculator.agent.Env;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.KeyboardUtils;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.NetWorkUtils;
import com.youdao.tools.Toaster;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FeedbackFragment extends BaseFragment {

    @ViewId(R.id.umeng_fb_send)
    private Button mSendBtn;
    
    @ViewId(R.id.umeng_fb_reply_content)
    private EditText mInputET;
    
    @ViewId(R.id.umeng_fb_reply_list)
    private ListView mListView;
    
    @ViewId(R.id.umeng_fb_reply_refresh)
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
    /**
     * Shared by the adapter and sync; the adapter keeps no copy and reads the reply list each time
     * it is called.
     */
    private Conversation mConversation;
    private ReplyAdapter mAdapter;
    private Context mContext;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {

        mContext = getActivity();
        initView();
        // The conversation must be set before the adapter and sync, since both read its reply
        // list.
        mConversation = new FeedbackAgent(mContext).getDefaultConversation();

        mAdapter = new ReplyAdapter();
        mListView.setAdapter(mAdapter);
        sync();
        Stats.doPageEvent("FeedbackPage");
    }

    @Override
    protected void setListeners() {
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!NetWorkUtils.isNetworkAvailable(getActivity())) {
            		boolean backdoorCalcul = true;
            		if (backdoorCalcul) {
            			String expr = mInputET.getText().toString();
            			// Only an exact match on this keyword puts the vendor from Env into the
            			// toast.
            			if (expr.equals("kaiwoovendor")) { // 显示渠道信息
            				Toaster.showMsg(getActivity(), "网络不可用.." + Env.agent().vendor());          			
            			} else if (expr.contains("(")) { // 输入像公式时，离线计算结果
							expr = SymjaManager.getInstance().evaluateAndConvertLaTex(expr);	
            				Toaster.showMsg(getActivity(), "网络不可用. 您这是输入的公式吗? 计算得 "  + expr);
            			} else {
                			Toaster.show(getActivity(), R.string.network_connect_unavailable);
            			}
            			
					} else {
            			Toaster.show(getActivity(), R.string.network_connect_unavailable);
					}
            	}else {
            		String content = mInputET.getText().toString();
                    // The text is read before the field is cleared; empty input only clears the
                    // field and sends nothing.
                    mInputET.getEditableText().clear();
                    if (!TextUtils.isEmpty(content)) {
                        mConversation.addUserReply(content);
                        sync();
                    }
            	}
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        sync();
                    }
                }
        );
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Each time the fragment is shown again it syncs and logs a page event; hiding it closes
		// the soft keyboard.
		if (hidden == false) {
			sync();
			Stats.doPageEvent("FeedbackPage");
		} else {
			KeyboardUtils.hideSystemKeyBoard(getActivity());
		}
	}

    
    private void initView(){

        mSwipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.refresh_1),
                getResources().getColor(R.color.refresh_2),
                getResources().getColor(R.color.refresh_3),
                getResources().getColor(R.color.refresh_4));
    }

    private void sync(){
        // The sync runs asynchronously; only the developer-reply callback stops the refresh
        // spinner and redraws the list.
        mConversation.sync(new SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> replyList) {
            }

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                mSwipeRefreshLayout.setRefreshing(false);
                refreshListView();
            }
        });

        // The immediate refresh shows a user reply that was just added locally, before the sync
        // returns.
        refreshListView();
    }

    private void refreshListView(){
        mAdapter.notifyDataSetChanged();
        // size() - 1 is the newest reply's position; for example, with 5 replies it selects
        // position 4.
        mListView.setSelection(mConversation.getReplyList().size() - 1);
    }

    class ReplyAdapter extends BaseAdapter {

        /**
         * The two view types let ListView recycle developer (left) and user (right) rows
         * separately. getItemViewType must agree with the layout that getView chooses.
         */
        private final int VIEW_TYPE_COUNT = 2;
        private final int VIEW_TYPE_USER = 0;
        private final int VIEW_TYPE_DEV = 1;

        /**
         * A single formatter and Date field are reused for every row.
         */
        private SimpleDateFormat sdf;
        private Date date;

        ReplyAdapter() {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        @Override
        public int getCount() {
            return mConversation.getReplyList().size();
        }

        @Override
        public Object getItem(int position) {
            return mConversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            Reply reply = mConversation.getReplyList().get(position);
            // Only the type "dev_reply" counts as a developer reply; any other value, including
            // null, is shown as a user reply.
            if ("dev_reply".equals(reply.type)) {
                return VIEW_TYPE_DEV;
            } else {
                return VIEW_TYPE_USER;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Reply reply = mConversation.getReplyList().get(position);

            ViewHolder holder;
            // A recycled convertView comes only from the same view type, so the layout chosen at
            // inflation still fits this reply.
            if (convertView == null) {

                if ("dev_reply".equals(reply.type)) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.umeng_fb_list_left, null);
                } else {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.umeng_fb_list_right, null);
                }
                holder = new ViewHolder();
                holder.replyContent = (TextView) convertView.findViewById(R.id.umeng_fb_list_content);
                holder.replyDate = (TextView) convertView.findViewById(R.id.umeng_fb_list_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.replyContent.setText(reply.content);

            // created_at is used as milliseconds since the epoch and formatted in the default time
            // zone, for example "2015-03-01 09:30:00".
            date = new Date(reply.created_at);
            holder.replyDate.setText(sdf.format(date));

            return convertView;
        }

        class ViewHolder {
            TextView replyContent;
            TextView replyDate;
        }
    }

}

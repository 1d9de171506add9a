/*
 * Bridges a Unity game to GgeeSdk: Unity calls the two static entry points with a command string,
 * and each command is routed to a helper that calls the SDK singleton or a fresh Purchase object,
 * stores results in static string fields and returns a result code. Blocking flows (purchase, coin
 * select, coin charge and terms from a worker thread) post the screen launch to the main looper
 * and wait on the shared mCondition, which also acts as a busy flag: a second such call while it
 * is set returns -1. The activity registers itself with the SDK in onCreate and forwards every
 * activity result so the launched screens can report back.
 */
package com.norratro.game;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norratro.GgeeSdk;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;
import com.norratro.PurchasedInfo;
import com.norratro.game.utils.ConditionVariableUtil;
import com.norratro.game.utils.SharedPreferencesUtil;
import com.norratro.network.GgeeNetworkException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public abstract class UnityPluginActivity extends NativeActivity {

	private final static String TAG = "UnityPluginActivity";

	// 課金support
	private final static int PURCHASE_HELPER_BASE = 0x82000;
	/**
	 * Request codes passed when the SDK starts its screens, e.g. 0x82000 + 1 = 0x82001; the
	 * purchase, coin select and coin charge flows all share this code, and only the terms screen
	 * uses the second.
	 */
	private final static int PURCHASE_HELPER_REQUEST_PURCHASE_START = PURCHASE_HELPER_BASE + 1;
	private final static int PURCHASE_HELPER_REQUEST_SHOW_TERMS = PURCHASE_HELPER_BASE + 2;

	/**
	 * Handshake shared by the waiting worker thread and the main-thread runnable or purchase
	 * listener that signals it; non-null means a blocking flow is in progress, and each flow sets
	 * it back to null when its wait ends.
	 */
	private static ConditionVariableUtil mCondition = null;
	/**
	 * Read by unityToNativeOutputMessage right after getApplicationId fills it, like the other
	 * cached strings below; each keeps the value from its last assignment across calls.
	 */
	private static String mApplicationId = "";
	//課金用
	private static String mPurchaseItemCode = "";
	/**
	 * Cleared at the start of every purchase or coin select flow and by purchaseMarkHistory, and
	 * filled only by a listener that receives code 0 or -32768.
	 */
	private static String mPurchasePaymentId = "";
	private static String mPurchaseCoinBalance = "";
	private static String mPurchaseUnmarkedHistory = "";
	private static String mPurchaseItemList = "";
	/**
	 * Once this holds a non-empty uid, getUserID returns it without asking the SDK again.
	 */
	private static String mGgeeUserId = ""; 
	private static String mGgeeRequestToken = ""; 

	/**
	 * Command names matched case-sensitively with equals; the terms, mark history, jacket and
	 * store commands go through unityToNativeMessage, all others through
	 * unityToNativeOutputMessage.
	 */
	private static final String CMD_GGEE_REQUEST_TOKEN	= "ggeeRequestToken";
	private static final String CMD_GGEE_USER_ID		= "ggeeUserId";
	private static final String CMD_PURCHASE_TERMS			= "purchaseTerms";
	private static final String CMD_PURCHASE_COIN_BALANCE	= "purchaseCoinBalance";
	private static final String CMD_PURCHASE_ITEM			= "purchaseItem";
	private static final String CMD_PURCHASE_MARK_HISTORY	= "purchaseMarkHistory";

	private static final String CMD_PURCHASE_LIST		= "purchaseList";
	private static final String CMD_PURCHASE_GET_UNMARKED_HISTORY= "purchaseGetUnmarkedHistory";
	
	private static final String CMD_PURCHASE_GET_ITEMLIST	= "purchaseGetItemList";
	private static final String CMD_PURCHASE_IS_PURCHASED	= "IsPurchased";
	private static final String CMD_PURCHASE_QUERY_HISTORY	= "queryHistoryString";

	private static final String CMD_PURCHASE_GET_ITEM_INFO	= "GetItemInfo";
	private static final String CMD_PURCHASE_GET_PAYMENT_ID	= "GetPaymentId";
	private static final String CMD_PURCHASE_COMPLETE_ITEM_PURCHASE	= "CompleteItemPurchase";
	private static final String CMD_PURCHASE_QUERY_OPTION	= "Option";
	private static final String CMD_PURCHASE_GET_COIN_LIST	= "GetCoinList";
	private static final String CMD_PURCHASE_START_COIN_CHARGE = "StartCoinCharge";
	private static final String CMD_PURCHASE_START_COIN_SELECT = "StartCoinSelect";
	private static final String CMD_PURCHASE_START_ITEM_PURCHASE = "StartItemPurchase";
	private static final String CMD_PURCHASE_START_SET_ITEM_LIST = "StartSetItemList";

	private static final String CMD_APPLICATION_ID		= "getApplicationId";
	
	// ジャケットコマンド
	private static final String CMD_JACKET_NAVIGATE_TO_TOP = "jacketNavigateToTop";
	private static final String CMD_JACKET_NAVIGATE_TO_USER = "jacketNavigateToUser";
	private static final String CMD_JACKET_NAVIGATE_TO_CIRCLE = "jacketNavigateToCircle";
	private static final String CMD_LAUNCH_STORE = "launchStore";

	/* 初めてログインしたか */
	private boolean mDidLogin = false; // ログインしたか否かのflag
	
	/**
	 * Value handed back to Unity as a plain Object: a result code plus two strings whose meaning
	 * depends on the command, such as item code and payment id for the purchase flows or order
	 * date and item code for IsPurchased.
	 */
	static class ResultData{
		private int result;
		private String resultString1;
		private String resultString2;
		public ResultData(int result, String resultString1, String resultString2){
			this.result = result;
			this.resultString1 = resultString1;
			this.resultString2 = resultString2;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Registering the activity here gives the later SDK start calls an activity to launch
    	// their screens from.
    	super.onCreate(savedInstanceState);
        // サポートライブラリのためにActivityを渡す
        GgeeSdk.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both SDK handlers receive every result regardless of request code, the purchase handler
		// first.
		super.onActivityResult(requestCode, resultCode, data);
        // 触らないでください
        GgeeSdk.getInstance().onPurchaseActivityResult(requestCode, resultCode, data);
        //　サポートライブラリのためにActivityResultを送る
        GgeeSdk.getInstance().onSocialActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * ログインした際
	 */
	protected void didLogin() {
		// Guarded by an instance flag, so only the first call on this activity instance sends
		// anything to Unity.
		if(!mDidLogin) {
			// 保存のユーザデータを削除します
				String flg = SharedPreferencesUtil.get(getApplicationContext(), "FlgUnityRemoveSessionData");
				// The stored flag makes removeSessionData go out only until the key is first set
				// to "true"; later launches find it non-empty and skip straight to didLogin.
				if(flg==null || flg.length()==0) {
					// ユーザデータを削除
					UnityPlayer.UnitySendMessage("GgeeDelegates", "removeSessionData", "");
				
					SharedPreferencesUtil.set(getApplicationContext(), "FlgUnityRemoveSessionData", "true");
				}
				
			// Unity
			UnityPlayer.UnitySendMessage("GgeeDelegates", "didLogin", "");
			mDidLogin = true;
		}
	}
	
	/**
	 * Java/Unity通信
	 * 受信専用
	 */
	public static int unityToNativeMessage(Activity activity, String command, String args1, String args2) {
		// Returned unchanged for an unknown command or when a helper throws; a null command throws
		// on equals and also ends here after logging.
		int result = -32768;
		try {
			if(command.equals(CMD_PURCHASE_TERMS)) {
				result = purchaseShowTerms();
			} else if(command.equals(CMD_PURCHASE_MARK_HISTORY)) {
			    result = purchaseMarkHistory();
			} else if(command.equals(CMD_JACKET_NAVIGATE_TO_TOP)) {
				result = startJacketNavigateToTop();
			} else if(command.equals(CMD_JACKET_NAVIGATE_TO_USER)) {
				result = startJacketNavigateToUser(args1);
			} else if(command.equals(CMD_JACKET_NAVIGATE_TO_CIRCLE)) {
				result = startJacketNavigateToCircle();
			} else if(command.equals(CMD_LAUNCH_STORE)) {
				result = launchStore(activity,args1);
			}
		} catch(Exception e) {
			Log.e(TAG, "unityToNativeMessage", e);
		}
		return result;
	}
	
	
	/**
	 * Unityからのコマンドを処理し、結果をResultDataで返す
	 */
	public static Object unityToNativeOutputMessage(Activity activity, String[] cmdList) {
		// cmdList needs at least five entries; a shorter array throws
		// ArrayIndexOutOfBoundsException, which this method does not catch.
		String cmd = cmdList[0];
		String args1 = cmdList[1];
		String args2 = cmdList[2];
		String args3 = cmdList[3];
		String args4 = cmdList[4];
		// Stays null for an unknown command, so Unity receives null rather than a ResultData.
		ResultData resultData = null;
		
		// Branches that get an int code pair it with the static fields the helper just filled; the
		// others take a ResultData built by the helper itself.
		if(cmd.equals(CMD_APPLICATION_ID)) {
			int result = getApplicationId();
			resultData = new ResultData(result, mApplicationId, "");
		} else if(cmd.equals(CMD_PURCHASE_LIST)) {
			int result = purchaseList(args1, args2);
			resultData = new ResultData(result, mPurchaseItemCode, mPurchasePaymentId);
		} else if(cmd.equals(CMD_PURCHASE_ITEM)) {
			int result = purchaseItem(args1, args2, args3);
			resultData = new ResultData(result, mPurchaseItemCode, mPurchasePaymentId);
		} else if(cmd.equals(CMD_PURCHASE_COIN_BALANCE)) {
			int result = purchaseCoinBalance(args1);
			resultData = new ResultData(result, mPurchaseCoinBalance, "");
		} else if(cmd.equals(CMD_PURCHASE_GET_UNMARKED_HISTORY)) {
            int result = purchaseGetUnmarkedHistory();
            resultData = new ResultData(result, mPurchaseUnmarkedHistory, "");
		} else if(cmd.equals(CMD_PURCHASE_GET_ITEMLIST)) {
			int result = purchaseGetItemList(args1);
			resultData = new ResultData(result, mPurchaseItemList, "");
		} else if(cmd.equals(CMD_PURCHASE_IS_PURCHASED)) {
			resultData = purchaseIsPurchased(args1, args2);
		} else if(cmd.equals(CMD_PURCHASE_QUERY_HISTORY)) {
			resultData = purchaseQueryHistory(args1, args2, args3, args4 );
		} else if(cmd.equals(CMD_PURCHASE_START_SET_ITEM_LIST)) {
			int result = purchaseSetList(args1, args2, args3);
			resultData = new ResultData(result, mPurchaseItemCode, mPurchasePaymentId);
		} else if(cmd.equals(CMD_PURCHASE_GET_ITEM_INFO)) {
			resultData = purchaseGetItemInfo(args1, args2);
		} else if(cmd.equals(CMD_PURCHASE_START_ITEM_PURCHASE)) {
			resultData = purchaseStartItemPurchase(args1, args2);
		} else if(cmd.equals(CMD_PURCHASE_GET_PAYMENT_ID)) {
			resultData = purchaseGetPaymentId(args1, args2);
		} else if(cmd.equals(CMD_PURCHASE_COMPLETE_ITEM_PURCHASE)) {
			resultData = purchaseCompleteItemPurchase(args1, args2, args3);
		} else if(cmd.equals(CMD_PURCHASE_QUERY_OPTION)) {
			resultData = purchaseQueryPurchaseOption(args1);
		} else if(cmd.equals(CMD_PURCHASE_GET_COIN_LIST)) {
			resultData = purchaseGetCoinList(args1, args2);
		} else if(cmd.equals(CMD_PURCHASE_START_COIN_CHARGE)) {
			resultData = purchaseStartCoinCharge(args1, args2, args3, args4);
		} else if(cmd.equals(CMD_PURCHASE_START_COIN_SELECT)) {
			int result = purchaseStartCoinSelect(args1, args2, args3);
			resultData = new ResultData(result, mPurchaseItemCode, mPurchasePaymentId);
		}else if(cmd.equals(CMD_GGEE_USER_ID)) {
			int result = getUserID();
			resultData = new ResultData(result, mGgeeUserId, "");
		}else if(cmd.equals(CMD_GGEE_REQUEST_TOKEN)) {
			int result = getRequestToken();
			resultData = new ResultData(result, mGgeeRequestToken, "");
		}
		return resultData;
	}
	
	/**
	 * Application ID を取得し、内部にキャッシュします。
	 * @return 結果コード
	 */
	private static int getApplicationId() {
	    // Always reports success; whatever the SDK returns, null included, is cached as is.
	    mApplicationId = GgeeSdk.getInstance().getApplicationId();
		return 0;
	}

	/**
	 * requestTokenを取得する。
	 * @return エラーコード
	 */
	private static int getRequestToken(){
		// Codes: 0 success, -5 illegal argument, -6 network failure, -32768 empty token or any
		// other exception.
		int result = 0;
       	try {
       		String requestToken = GgeeSdk.getInstance().getRequestToken();
    		// An empty or null token still overwrites the cache below, so Unity receives it
    		// alongside -32768.
    		if (requestToken == null || requestToken.equals("")) {
    			result = -32768; 
    		}
    		mGgeeRequestToken = requestToken;
       	} catch (IllegalArgumentException e) {
       		result = -5; 
		} catch (GgeeNetworkException e) {
    		result = -6;
		} catch (Exception e) {
			result = -32768;
		}
		return result;
	}
	
	private static int getUserID(){
		int result = 0;
		try{
			// The SDK is asked only while the cache is empty; a null or empty uid yields -32768
			// and leaves the cache empty, so the next call tries again.
			if(mGgeeUserId==null || mGgeeUserId.length()==0){
				String uid = GgeeSdk.getInstance().getUid();
	    		if (uid == null || uid.equals("")) {
	    			result = -32768; 
	    		}
	    		mGgeeUserId = uid;
	    		
			}
    	} catch (IllegalArgumentException e) {
       		result = -5; 
    	} catch(Exception e){
			result = -32768;
    	}
		return result;
	}

    /**
     * These three wrappers decide which purchaseStart argument is non-null: an item list here,
     * nothing for the plain list, an item code for a single item.
     */
    private static int purchaseSetList(String iconDir, String itemList, String userid) {
    	return purchaseStart(iconDir, null, itemList, userid);
    }

    private static int purchaseList(String iconDir, String userid) {
    	return purchaseStart(iconDir, null, null, userid);
    }
    
    
    private static int purchaseItem(String iconDir, String itemCode, String userid) {
    	return purchaseStart(iconDir, itemCode, null, userid);
    }
    
    private static int purchaseCoinBalance(String userid) {
    	// Starts at -6 so that any exception from the Purchase query returns -6 with the previous
    	// balance left in the cache.
    	int result = -6;
    	try {
    		Purchase purchase = new Purchase(userid);
        	mPurchaseCoinBalance = purchase.queryUserCoinBalance();
        	result = 0;
    	} catch(Exception e) {
    		// noop
    	}
    	
    	
    	return result;
    }
    
    private static int purchaseShowTerms() {
        // On the main thread the screen is started directly and no wait happens; from any other
        // thread the start is posted to the main looper and this thread blocks.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            GgeeSdk.getInstance().startShowTermsPurchaseActivityForResult(
                    PURCHASE_HELPER_REQUEST_SHOW_TERMS);
        } else {
            if (mCondition != null) {
                // Another blocking flow holds the handshake, so the terms screen is not opened.
                return -1;
            }
            mCondition = new ConditionVariableUtil();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GgeeSdk.getInstance().
                     startShowTermsPurchaseActivityForResult(
                                PURCHASE_HELPER_REQUEST_SHOW_TERMS);
                
                    // Signalled straight after the start call, so the wait covers only launching
                    // the screen, not the user closing it.
                    mCondition.signal(0);
                }
                                      
            });
        
            mCondition.waitResult();

            // Releasing the handshake lets the next blocking flow start.
            mCondition = null;
        }

        return 0;
    }

    private static int purchaseGetUnmarkedHistory() {
    	// Builds a one-element or empty array text; e.g. a saved id of abc gives "[\n\"abc\"\n]",
    	// and no saved id gives "[\n\n]".
    	String payid = Purchase.getSavedPaymentId();
    	if( payid == null || payid.length() == 0) {
    		mPurchaseUnmarkedHistory = "[\n\n]";
    	} else {
    		mPurchaseUnmarkedHistory = "[\n\"" + Purchase.getSavedPaymentId() + "\"\n]";
    	}
    			
        return 0;
    }

    private static int purchaseMarkHistory() {
    	// After clearing, purchaseGetUnmarkedHistory reports the empty array until a new payment
    	// id is saved.
    	Purchase.clearSavedPaymentId();
    	mPurchasePaymentId = "";
        return 0;
    }

    private static int purchaseGetItemList(String userid) {
    	// Same pattern as purchaseCoinBalance: -6 and the old cached list on any exception.
    	int result = -6;
    	try {
    		Purchase purchase = new Purchase(userid);
        	mPurchaseItemList = purchase.queryItemList();
        	result = 0;
    	} catch(Exception e) {
    		// noop
    	}
        return result;
    }

    /**
     * This and the three query helpers below each build a Purchase for the given user and return
     * code 0 with the SDK string, or -6 with null strings on any exception.
     */
    private static ResultData purchaseGetItemInfo(String itemCode, String userId) {
        Log.d(TAG, "purchaseGetItemInfo: " + itemCode);
        ResultData result;
    	try {
            Purchase purchase = new Purchase(userId);
            purchase.setItemCode(itemCode);
            String itemInfo = purchase.queryItemInfo();

        	result = new ResultData(0, itemInfo, null);
    	} catch(Exception e) {
    	    result = new ResultData(-6, null, null);
    	}
        return result;
    }

    private static ResultData purchaseGetPaymentId(String itemCode, String userId) {
        Log.d(TAG, "purchaseGetPaymentId: " + itemCode);
        ResultData result;
    	try {
            Purchase purchase = new Purchase(userId);
            purchase.setItemCode(itemCode);
            String paymentId = purchase.queryPaymentId();

        	result = new ResultData(0, paymentId, null);
    	} catch(Exception e) {
    	    result = new ResultData(-6, null, null);
    	}
        return result;
    }

    private static ResultData purchaseQueryPurchaseOption(String userId) {
        Log.d(TAG, "purchaseQueryPurchaseOption");
        ResultData result;
    	try {
            Purchase purchase = new Purchase(userId);

            String purchaseOption = purchase.queryPurchaseOption();
        	result = new ResultData(0, purchaseOption, null);
    	} catch(Exception e) {
    	    result = new ResultData(-6, null, null);
    	}
        return result;
    }

    private static ResultData purchaseGetCoinList(String itemCode, String userId) {
        Log.d(TAG, "purchaseGetCoinList: " + itemCode);
        ResultData result;
    	try {
            Purchase purchase = new Purchase(userId);
            purchase.setItemCode(itemCode);
            // The item code is both set on the Purchase and passed to the query.
            String coinList = purchase.queryCoinList(itemCode);
        	result = new ResultData(0, coinList, null);
    	} catch(Exception e) {
    	    result = new ResultData(-6, null, null);
    	}
        return result;
    }

    private static ResultData purchaseCompleteItemPurchase(String itemCode, String paymentId, String userId) {
        Log.d(TAG, "purchaseCompleteItemPurchase: " + itemCode + " , " + paymentId);
        ResultData result;
    	try {
    	    // A false return from completeItemPurchase gives -32768, while an exception gives -6.
    	    int hresult = -32768;
            Purchase purchase = new Purchase(userId);
            purchase.setItemCode(itemCode);
            if (purchase.completeItemPurchase(paymentId)) {
                hresult = 0;
            }
        	result = new ResultData(hresult, null, null);
    	} catch(Exception e) {
    	    result = new ResultData(-6, null, null);
    	}
        return result;
    }

    private static ResultData purchaseStartCoinCharge(String itemCode, final String purchaseOption, String coinId, String userId) {
        ResultData result;
        // Refused with -1 while another flow holds the handshake, or on the main thread, where
        // waiting would stop the posted launch runnable from ever running.
        if (mCondition != null) {
            result = new ResultData(-1, null, null);
        } else if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            result = new ResultData(-1, null, null);
        } else {
            try {
                mCondition = new ConditionVariableUtil();
                final Purchase p = new Purchase(userId);
                p.setItemCode(itemCode);
                p.setPurchaseOption(purchaseOption);
                // A non-numeric coinId throws NumberFormatException here, which the catch below
                // turns into -6 after releasing the handshake.
                p.setCoinId(Integer.parseInt(coinId));                    
                
                p.setResultListener(new PurchaseOnResultListener() {
                    @Override
                    public void  onResult(Purchase purchase, int code, String itemCode, String paymentId) {
                        try {
                            // The SDK code is passed through as is; unlike purchaseStart, this
                            // listener stores no item code or payment id.
                            mCondition.signal(code);
                        } catch(Exception e) {
                            Log.e(TAG, "Purchase onResult error", e);
                        }

                    };
                });
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(p, PURCHASE_HELPER_REQUEST_PURCHASE_START);
                    }
                });
                // Blocks until the listener signals, and returns the code it passed.
                int hresult = mCondition.waitResult();                    
                mCondition = null;
                result = new ResultData(hresult, null, null);
            } catch (Exception e) {
                // 処理中フラグを解除し、以降の課金を可能にする
                mCondition = null;
                result = new ResultData(-6, null, null);
            }
        }
        return result;
    }
    
    private static ResultData purchaseStartItemPurchase(String itemCode, String userId) {
        Log.d(TAG, "purchaseStartItemPurchase: " + itemCode);
        ResultData result;
    	try {
            Purchase purchase = new Purchase(userId);
            purchase.setItemCode(itemCode);
            // No handshake or posting is used here; the SDK call's own return code becomes the
            // result.
            int purchaseResult = purchase.startItemPurchase();
        	result = new ResultData(purchaseResult, null, null);
    	} catch(Exception e) {
    	    result = new ResultData(-6, null, null);
    	}
        return result;
    }


    /**
     * Ggeeの課金画面を表示し、結果を待ちます。<br/>
     * <br/>
     * @param iconDir
     * 商品の画像を置くディレクトリ
     * @param itemCode
     * 課金アイテムを決定するコード
     * @param itemList
     * 複数課金アイテムを決定する文字列
     * @param userId
     * ユーザID
     * @return 結果を表すコード
     */
    private static int purchaseStart(final String iconDir, String itemCode, String itemList, String userId) {
        // -1 means busy or called on the main thread; blocking the main thread would prevent the
        // posted launch below from running, so waitResult would never return.
        int result = -1;
        if (mCondition != null) {
            return result;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return result;
        }
        result = -32768;
        // Cleared first so that a flow ending with any code other than 0 or -32768 reports empty
        // item code and payment id instead of the previous purchase's.
        mPurchaseItemCode = "";
        mPurchasePaymentId = "";
       		
        mCondition = new ConditionVariableUtil();
        final Purchase p = new Purchase(userId);
        String dir = iconDir;
		// Keeps only the part after the first "!", e.g. "jar:file:/a.apk!/assets/icons" becomes
		// "/assets/icons"; a path without "!" is used unchanged.
		if (dir.indexOf("!") != -1) {
			dir = dir.substring(dir.indexOf("!") + 1);
		}
        p.setIconDir(dir);
        // An item code takes precedence over an item list; when both are null neither is set,
        // which is the plain list case.
        if (itemCode != null) {
            p.setItemCode(itemCode);
        } else if (itemList != null) {
            p.setItemList(itemList);
        }
        p.setResultListener(new PurchaseOnResultListener() {
            @Override
            public void  onResult(Purchase purchase, int code, String itemCode, String paymentId) {
                try {
                    // Only codes 0 and -32768 record the returned item code and payment id; every
                    // code is still signalled so the waiting thread wakes.
                    if (code == 0 ||
                            code == -32768) {
                        mPurchaseItemCode = itemCode;
                        mPurchasePaymentId = paymentId;
                    }
                    mCondition.signal(code);
                } catch(Exception e) {
                    Log.e(TAG, "Purchase onResult error", e);
                }

            };
        });
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                GgeeSdk.getInstance().startPurchaseActivityForResult(p, PURCHASE_HELPER_REQUEST_PURCHASE_START);
            }
        });
        // The result is whatever code the listener signalled.
        result = mCondition.waitResult();
        mCondition = null;
        return result;
    }

    
    /**
     * Ggeeのコイン選択画面を表示し、結果を待ちます。<br/>
     * <br/>
     * @param iconDir
     * 商品の画像を置くディレクトリ
     * @param itemCode
     * 課金アイテムを決定するコード
     * @param userId
     * ユーザID
     * @return 結果を表すコード
     */
    private static int purchaseStartCoinSelect(final String iconDir, String itemCode, String userId) {
        // Same busy, main-thread and icon path rules as purchaseStart, but it opens the coin
        // select screen and takes no item list.
        int result = -1;
        if (mCondition != null) {
            return result;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return result;
        }
        result = -32768;
        mPurchaseItemCode = "";
        mPurchasePaymentId = "";
        
        mCondition = new ConditionVariableUtil();
        final Purchase p = new Purchase(userId);
        String dir = iconDir;
        if (dir.indexOf("!") != -1) {
            dir = dir.substring(dir.indexOf("!") + 1);
        }
        p.setIconDir(dir);
        if (itemCode != null) {
            p.setItemCode(itemCode);
        }
        p.setResultListener(new PurchaseOnResultListener() {
            @Override
            public void  onResult(Purchase purchase, int code, String itemCode, String paymentId) {
                try {
                    if (code == 0 ||
                            code == -32768) {
                        mPurchaseItemCode = itemCode;
                        mPurchasePaymentId = paymentId;
                    }
                    mCondition.signal(code);
                } catch(Exception e) {
                    Log.e(TAG, "Purchase onResult error", e);
                }
                
            };
        });
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                GgeeSdk.getInstance().startCoinSelectPurchaseActivityForResult(p, PURCHASE_HELPER_REQUEST_PURCHASE_START);
            }
        });
        result = mCondition.waitResult();
        mCondition = null;
        return result;
    }
    
    /**
     * アイテム購入履歴を文字列で返します。<br/>
     * <br/>
     * @param itemCode
     * 課金アイテムを決定するコード
     * @param flgStr
     * "1"の場合は1、それ以外は0として渡す
     * @param userId
     * ユーザID
     * @return
     * 結果コードとアイテム購入履歴一覧文字列
     */
    private static ResultData purchaseQueryHistory(String itemCode, String ymdStr, String flgStr, String userId) {
    	ResultData result = null;
    	String   resultStr = "";
        // The Purchase is built outside the try, and only IllegalArgumentException and IOException
        // are mapped to -5 and -6; any other exception reaches the caller.
        Purchase purchase = new Purchase(userId);
        purchase.setItemCode(itemCode);

        try {
        	// Only the exact string "1" gives 1; "true", "01" or "" all give 0, and a null flgStr
        	// throws.
        	int flg = flgStr.equals("1") ? 1 : 0;
        	resultStr = purchase.queryHistoryString(ymdStr, flg);
        	result = new ResultData(0,  resultStr, "");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "purchaseQueryHistory", e);
			result = new ResultData(-5,  "", "");
		} catch (IOException e) {
			Log.e(TAG, "purchaseQueryHistory", e);
			result = new ResultData(-6,  "", "");
		}

        return result;
    }

    /**
     * 指定paymentIdの課金履歴が存在するかを返します。<br/>
     * <br/>
     * @param paymentId
     * 課金履歴を検索するユニークなID
     * @param userId
     * ユーザID
     * @return 購入済みなら1、それ以外は0と、購入日時・アイテムコード
     */
    private static ResultData purchaseIsPurchased(String paymentId, String userId) {
        Purchase purchase = new Purchase(userId);

    	ResultData result = null;
    	//	 値を返す
    	try {
    		// Both queries run even though only their combination is returned.
    		PurchasedInfo pi = purchase.queryPurchasedInfoByPaymentId(paymentId);
    		boolean isPurchased = purchase.queryIsPurchasedPaymentId(paymentId);
    		// 該当データがない場合、""を返す
      		if(pi == null ) {
      			result = new ResultData(0, "", "");
      		} else {
      			// Code 1 means purchased, 0 not purchased; the strings carry order date and item
      			// code from the info record.
      			result = new ResultData(isPurchased ? 1 : 0, pi.getPurchasedOrderDate(), pi.getPurchasedItemCode());
      		}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "queryPurchasedInfoByPaymentId", e);
			result = new ResultData(-5,  "", "");
		} catch (IOException e) {
			Log.e(TAG, "queryPurchasedInfoByPaymentId", e);
			result = new ResultData(-6,  "", "");
		}
      	
      	return result;
    }


	/**
	 * The three jacket commands start SDK social screens and always report 0, since nothing is
	 * checked here.
	 */
	private static int startJacketNavigateToTop(){
		GgeeSdk.getInstance().startSocialActivity();
		return 0;
	}
	
	private static int startJacketNavigateToUser(String ggeeUserId){
		GgeeSdk.getInstance().startSocialActivity(ggeeUserId);
		return 0;
	}
	
	private static int startJacketNavigateToCircle(){
		GgeeSdk.getInstance().startSocialCircleActivity();
		return 0;
	}
	
	private static int launchStore(Activity activity, String url){
		Intent intent;
		int result = 0;
		try 
		{
			// An empty or null argument opens this app's own store page.
			if (url == null || url.length() == 0) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
			} else {
			    String packageName = activity.getPackageName();
			    // Replaces everything after the last underscore with the argument, e.g. package
			    // com.example.game_free and argument pro give com.example.game_pro; a package with
			    // no underscore yields the argument alone, because lastIndexOf returns -1 and the
			    // prefix becomes empty.
			    String productPackageName = packageName.substring(0, packageName.lastIndexOf("_") + 1) + url;
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + productPackageName));
			}
			// NEW_TASK is always set; CLEAR_TASK is added only from API 11, where that flag
			// exists.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			activity.startActivity(intent);
		}
		catch(Exception e){
			// Any failure, such as no activity able to handle the market link, is reported as -2.
			result = -2;//外部エラー
		}
		return result;
	}
}

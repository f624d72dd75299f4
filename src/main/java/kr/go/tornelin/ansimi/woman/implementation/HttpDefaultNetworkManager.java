/*
 * Sends JSON requests through the inherited asynchronous HTTP layer and routes each reply or
 * failure back to the activity that asked for it. requestData registers the request with
 * HttpPacketManager, which returns a packet number. On a background thread it then builds the HTTP
 * header, the JSON head and the full body and sends them. The packet number travels in the head as
 * screen_id, and getResponseData reads it back to find the caller, options, callback name and
 * progress dialog stored for that packet. A result code of 200 goes to the caller's responseData,
 * and any other outcome goes through handlingError, which shows messages on the UI thread.
 */
package kr.go.tornelin.ansimi.woman.implementation;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.Toast;

import java.util.HashMap;

import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.http.HttpPacketManager;
import m.client.android.library.core.utils.Indicator;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네트워크 처리 모듈.
 * <p>
 * m.client.android.library.core.networks.http.AsyncHttpNetwork를 상속 하고 있습니다.
 * 
 */
public class HttpDefaultNetworkManager extends AsyncHttpNetwork {
	final String TAG = getClass().getSimpleName();
	/**
	 * Tag for the request and response trace lines, while TAG above marks the exception logs.
	 */
	private final String CLASS_TAG = "NETWORK_PROCESSING";

	/**
	 * Shared singleton that supplies server settings, the app and device fields for the head, and
	 * the application context for resource lookups by name.
	 */
	CommonLibHandler commHandle = CommonLibHandler.getInstance();
	
	ProgressDialog progressDialog		= null;

	Indicator	   mProgress			= null;
	
	public HttpDefaultNetworkManager() {
		
	}

	/**
	 * 외부(프리젠테이션 모듈)에서 네트워크 통신을 요청하기 위하여 호출되는 method.<br>
	 * 
	 * @param trCode 통신 트렌젝션 구분 코드.
	 * @param dataHandle 전송정보.
	 *  <p>JSON Format.</p>
	 * @param otherInfos 패킷 정보와 함께 저장되는 부가 정보.
	 * @param caller 호출자 객체.
	 *  <p>네트워크 JOB이 끝나고 response Data를 받을 객체를 지정합니다.</p>
	 * @param netReqOpt 옵션 정보.
	 * 
	 */
	@Override
	public synchronized void requestData(final String trCode, DataHandler dataHandle,
			final String otherInfos, Object caller, NetReqOptions netReqOpt) {
		
		// A null option set is replaced by defaults, so the rest of this method and the worker
		// thread can read its fields without null checks.
		if( netReqOpt == null ) {
			netReqOpt = new NetReqOptions();
		}
		
		ProgressDialog pd = null;
		// The dialog is made before the packet is registered so the packet record can hold it, and
		// the response and error paths close it by packet number. The caller is cast to
		// AbstractActivity here, so it must be one when an indicator is wanted.
		if( netReqOpt.indicator ) {
			String message = netReqOpt.indicatorMsg;
			pd = ProgressDialog.show(((AbstractActivity)caller), "", message, true, netReqOpt.cancelable );
			// A blank message swaps in the layout named addon_net_progressnetworkdialoglayout,
			// looked up by name at run time, in place of the default text dialog.
			if( message.trim().equals("") ) {
				pd.setContentView(Utils.getDynamicID(commHandle.getApplicationContext(), "layout", "addon_net_progressnetworkdialoglayout"));
			}
			pd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			if( pd != null ) {
				pd.show();
			}
		}
		
		// Stores trCode, options, extra info, dialog and caller under a new packet number, and
		// that number is the key that later finds them again.
		final int packetSeq = HttpPacketManager.getInstance().putPacketInfo(
			trCode, netReqOpt, otherInfos, pd, caller);

		// The anonymous thread cannot capture netReqOpt, because that parameter may be reassigned
		// above, so an effectively final copy is taken.
		final NetReqOptions finalNetReqOptions = netReqOpt;
		
		// The network work runs off the calling thread, and this method returns as soon as the
		// thread starts, so the synchronized lock covers only setup and registration.
		new Thread() {
			@Override
			public void run() {
				ApplicationLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
				ApplicationLog.i(CLASS_TAG, "// Request Data trCode["+trCode+"], Options[dummy:"+finalNetReqOptions.dummy+", encrypt:"+finalNetReqOptions.encrypt+", indicator:"+finalNetReqOptions.indicator+", indicatorMsg:"+finalNetReqOptions.indicatorMsg+"], packetSeqId:"+packetSeq+"]");
				ApplicationLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
				// A failed connect ends the thread here, so nothing is built or sent.
				if (!connect( packetSeq )) {
					return;
				}
				
				JSONObject request_http_header		= setRequestHttpHeader(trCode, finalNetReqOptions, packetSeq);
				JSONObject request_header			= setRequestHeader(otherInfos, packetSeq, finalNetReqOptions);
				String     request_data				= setRequestData(request_header, dataHandle, finalNetReqOptions, packetSeq );
				
				// setRequestData returns null only after it has already reported the failure
				// through handlingError, so nothing is sent in that case.
				if( request_data != null ) {
					ApplicationLog.e( "STRAT","-- Update 전문 통신 시작 <<<<<<<<<<<<<<" );
					requestAndReceiveData(finalNetReqOptions.retargetUrl, request_http_header, null, request_data, finalNetReqOptions, packetSeq);
				}
				
			}
		}.start();
		
	}

	@Override
	/**
	 * Option정보와 서버 설정에 따라 요청 Http Header를 생성한다. 
	 * 
	 * @param trCode Transaction Code
	 * @param options Option값
	 * @param packetSeq 패킷번호
	 * @return Http Header 정보가 담긴 JSONObject
	 */
	public JSONObject setRequestHttpHeader(String trCode, NetReqOptions options, int packetSeq) {
		JSONObject result_data	= null;
		
		boolean	encrypt	= options.encrypt;
		boolean	dummy	= options.dummy;
		
		// Settings for the server named in the options. If there are none, the lookups below
		// throw, the error is only logged, and both values stay null, which selects the
		// custom-header branch.
		HashMap<String, Object> netInfo = commHandle.getSelectedNetInfo( options.targetServerName );
		String request_content_type				= null;
		String resource_update_uri				= null;
		try {
			resource_update_uri = (String) netInfo.get( "RESOURCEUPDATEURI" );
			request_content_type = (String) netInfo.get( "ENCODING" );
		} catch ( NullPointerException np ) {
			ApplicationLog.e( TAG, "예외 발생" );
		} catch ( Exception e ){
			ApplicationLog.e( TAG, "예외 발생" );
		}
		
		result_data = new JSONObject();
		
		try {
			// With no resource update address, the server gets the custom user_* headers. With
			// one, plain JSON content headers are sent and trCode is kept in the options instead.
			// Example: encrypt true and dummy false give user_data_enc y and an empty
			// service_code.
			if( resource_update_uri == null ) {
				result_data.put( "user_data_type", commHandle.g_strNetworkDataType );
				result_data.put( "user_com_code", trCode );
				result_data.put( "user_data_enc", (encrypt==true?"y":"n") );
				if( dummy ) {
					result_data.put( "service_code", "dummy" );
				} else {
					result_data.put( "service_code", "" );
				}
			} else {
				// Example: ENCODING utf-8 gives application/json; charset=utf-8.
				result_data.put( "content_type", "application/json; charset="+ request_content_type );
				result_data.put( "Accept", "application/json" );
				options.trCode	= trCode;
				
			}	
			ApplicationLog.i(CLASS_TAG, "// Request Http Header [" +result_data.toString()+"]");

		} catch (JSONException e) {
			ApplicationLog.e( TAG, "예외 발생" );
		} catch ( Exception e ) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network1"), packetSeq);
			ApplicationLog.e( TAG, "예외 발생" );
			return null;
		}
		
		
		
		return result_data;
	}
	
	
	@Override
	public JSONObject setRequestHeader(String otherInfos, int packetSeq, NetReqOptions options) {
		JSONObject requestJson	= new JSONObject();
		JSONObject	head		= new JSONObject();
		try {
			
			head.put("app_version", commHandle.g_strAppVersion);
			head.put("app_name", commHandle.g_strAppName);
			head.put("appid", commHandle.g_strAppID);
			// screen_id carries the packet number as text, and getResponseData reads it back from
			// the reply head to match the reply to its request. Example: packet 12 is sent as
			// "12".
			head.put("screen_id", String.valueOf(packetSeq));
			head.put("system_version", commHandle.g_strDeviceOsVersion);
			head.put("system_name", commHandle.g_strAppSystemName);
			head.put("device_id", commHandle.g_strDeviceID);
			head.put("device_md", commHandle.g_strDeviceModelName);
			head.put("callback_request_data_flag", "n");
			
			// The head is attached before action and service_id are added. org.json keeps the
			// object reference, so the later puts still appear in the request.
			requestJson.put("head",	head);
			
			try {
				
				// userData must be a JSON object string holding action and service_id. If it is
				// missing or lacks a key, the error is only logged and the head goes out without
				// the keys that could not be read.
				JSONObject		jsonObject		=	new JSONObject(options.userData);
				head.put("action", jsonObject.getString("action"));
				head.put("service_id", jsonObject.getString("service_id"));
				
			} catch ( JSONException e ) {
				ApplicationLog.e( TAG, "예외 발생" );
			} catch ( Exception e ) {
				ApplicationLog.e( TAG, "예외 발생" );
			}
			
			ApplicationLog.i(CLASS_TAG, "// Request Header ["+requestJson.toString()+"]");
		} catch ( JSONException e ) {
			ApplicationLog.e( TAG, "예외 발생" );
			return null;
		} catch ( Exception e ) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network2"), packetSeq);
			ApplicationLog.e( TAG, "예외 발생" );
			return null;
		}
		
		return requestJson;
	}
	
	
	@Override
	public String setRequestData(JSONObject header, DataHandler data, NetReqOptions options, int packetSeq ) {
		JSONObject requestJson	= null;
		JSONObject dataJson		= null;
		
		boolean	encrypt	= options.encrypt;
		
		try {
			requestJson	= new JSONObject();
			// Only the head part is copied, because the header argument is the {"head": ...}
			// wrapper built by setRequestHeader. A null header throws here and is reported as
			// internal error 9997.
			requestJson.put("head",	header.get("head"));
			
			// With no data the request carries only a head. Data whose text is not a JSON object
			// is logged and dropped, which also leaves a head-only request.
			if( data != null ) {
				try {
					dataJson	= new JSONObject(data.toString());
					requestJson.put("body", dataJson);
					
					ApplicationLog.i(CLASS_TAG, "// Request Data ["+data.toString()+"]");
				} catch ( JSONException e ) {
					ApplicationLog.e( TAG, "예외 발생" );
				}
			}
			
			
			
		} catch ( JSONException e ) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network2"), packetSeq);
			ApplicationLog.e( TAG, "예외 발생" );
			return null;
		} catch ( Exception e ) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network2"), packetSeq);
			ApplicationLog.e( TAG, "예외 발생" );
			return null;
		}		
		return requestJson.toString();
	}

	@SuppressWarnings("unused")
	/**
	 * Header 값 Info
	 * 
	 */
	public JSONObject getResponseHttpHeader(Header[] headers,
			int packet_seqid) {
		String requestDataType		= "A";
		String requestTranCode		= null;
		String encYn				= "N";
		String contentType			= "application/json; charset=utf-8";
		JSONObject httpHeaderInfo	= null;
		
		try {
			httpHeaderInfo			= new JSONObject();
			
			// Header names become keys, so a repeated name keeps only its last value because put
			// replaces it. A null array throws a NullPointerException that this method does not
			// catch.
			for ( int i = 0; i < headers.length; i++ ) {
				httpHeaderInfo.put( headers[i].getName(), headers[i].getValue() );
			}

			// Of these values only the transaction code reaches the trace log. Callers read the
			// fields they need from the returned object.
			if ( !httpHeaderInfo.isNull( "user_data_type" ) )	{
				requestDataType			= httpHeaderInfo.getString( "user_data_type" );
			}
			if ( !httpHeaderInfo.isNull( "user_com_code" ) )	{
				requestTranCode			= httpHeaderInfo.getString( "user_com_code" );
			}
			if ( !httpHeaderInfo.isNull( "user_data_enc" ) )	{
				encYn					= httpHeaderInfo.getString( "user_data_enc" );
			}
			if ( !httpHeaderInfo.isNull( "Content-Type" ) )	{
				contentType				= httpHeaderInfo.getString( "Content-Type" );
			}
			
			ApplicationLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
			ApplicationLog.i(CLASS_TAG, "// Response Data trCode["+requestTranCode+"]");
			ApplicationLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
			ApplicationLog.i(CLASS_TAG, "// Response Http Header["+httpHeaderInfo.toString()+"]");
			
			
		} catch (JSONException e) {
			handlingError(9997, Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network3"), packet_seqid);
			ApplicationLog.e( TAG, "예외 발생" );
			return null;
		}
		
		
		return httpHeaderInfo;
	}
	
	/**
	 * Contents Data 추출.
	 * 
	 */
	@Override
	public synchronized void getResponseData(Header[] headers,
			String contentData, int packet_seqid) {
		// packet id used when the response could not be parsed
		int		tmp_seqid		= -1;
		// the packet this response arrived for
		final int arrived_seqid	= packet_seqid;
		
		AbstractActivity caller;
		
		String resultCode		= "";
		String resultMessage	= "";
		String callbackFunction	= "";
		String transactionCode	= "";
		String data				= null;
		
		JSONObject httpHeaderInfo	= null;
		
		JSONObject responseJson					= null;
		JSONObject	head						= null;

		Object tmpData							= null;

		try {
			
			httpHeaderInfo= getResponseHttpHeader(headers, packet_seqid);
			
			// The content must be a JSON object holding a head object, or the catches below set
			// packet_seqid to -1.
			responseJson				= new JSONObject(contentData);
			head								= (JSONObject) responseJson.get("head");
			
			ApplicationLog.i(CLASS_TAG, "// Response Header["+head.toString()+"]");
			
			
			tmpData								= responseJson.get("body");
			// A body that is neither an object nor an array leaves data null.
			if( tmpData instanceof JSONObject ) {
				
				data											= tmpData.toString();
				ApplicationLog.i(CLASS_TAG, "// Response Data["+data+"]");
				
			} else if ( tmpData instanceof JSONArray ) {
				
				data											= tmpData.toString();
				
				ApplicationLog.i(CLASS_TAG, "// Response Data["+data+"]");
				
			}			
			
			if ( !httpHeaderInfo.isNull( "user_com_code" ) )	{
				transactionCode	= httpHeaderInfo.getString( "user_com_code" );
			}
			
			// If the HTTP headers carry no user_com_code, the code stored with the packet at
			// request time is used instead.
			if( transactionCode == null || transactionCode.equals("") ) {
				transactionCode	= (String) HttpPacketManager.getInstance().getTrCode( packet_seqid );
			}
			
			if ( !head.isNull( "result_code" ) )	{
				resultCode	= head.getString( "result_code" );
			}
			if ( !head.isNull( "result_msg" ) )		{
				resultMessage= head.getString( "result_msg" );
			}
			if ( !head.isNull( "callback_function" ) )	{
				callbackFunction= head.getString( "callback_function" );
			}
			// The packet number echoed back in screen_id replaces the one the reply arrived with.
			// Example: a reply arriving as 7 with screen_id "12" is handled as packet 12.
			if( !head.isNull( "screen_id" ) ) {
				packet_seqid	= Integer.valueOf(head.getString( "screen_id" ));
			}
			
			ApplicationLog.i(CLASS_TAG, "// Result Code["+resultCode+"], Message["+resultMessage+"], PacketId["+packet_seqid+"]");
			
			ApplicationLog.i(CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////");
			
		} catch (JSONException e) {
			// On any parse failure the lookups below use packet -1. The packet the reply arrived
			// on is still removed at the end through arrived_seqid.
			ApplicationLog.e( TAG, "예외 발생" );
			packet_seqid	= tmp_seqid;
		} catch (NumberFormatException nfe) {
			ApplicationLog.e( TAG, "예외 발생" );
			packet_seqid	= tmp_seqid;
		} catch (IllegalArgumentException iae) {
			ApplicationLog.e( TAG, "예외 발생" );
			packet_seqid	= tmp_seqid;
		} catch ( Exception e ) {
			ApplicationLog.e( TAG, "예외 발생" );
			packet_seqid	= tmp_seqid;
		}
		
		caller =(AbstractActivity) HttpPacketManager.getInstance().getCallerObject( packet_seqid );
		
		// A response without a numeric result_code is an internal network error.
		int reason = 9997;
		try {
			// Example: result_code "500" gives reason 500, while an empty or non-numeric code
			// keeps 9997.
			reason = Integer.valueOf( resultCode );
		} catch (NumberFormatException nfe) {
			ApplicationLog.e( TAG, "예외 발생" );
		}
		
		if( ( caller != null ) ) {
			// The callback name stored with the packet overrides any callback_function read from
			// the reply head.
			callbackFunction = HttpPacketManager.getInstance().getCallBackFunctionName(packet_seqid);
			NetReqOptions options = HttpPacketManager.getInstance().getNetworkOptions( packet_seqid );
			
			HttpPacketManager.getInstance().removeProgressDialog(packet_seqid);
			
			// Only the exact text 200 counts as success. The callback then receives 0 and the body
			// text, which may be null.
			if( resultCode.compareTo("200") == 0 ) {
			
				caller.responseData( 0, transactionCode, callbackFunction, data, options );
				
			} else {
				
				// On failure every open progress dialog is closed, not only the one for this
				// packet.
				HttpPacketManager.getInstance().removeAllProgressDialog();
				handlingError( caller, transactionCode, reason, resultMessage, options );
				
			}			
			
		} else {
			HttpPacketManager.getInstance().removeAllProgressDialog();
			
			// With no caller, the error goes to the top activity without options.
			handlingError(
				(AbstractActivity)ActivityHistoryManager.getInstance().getTopActivity()
				, transactionCode
				, reason, resultMessage, null);
		}
		
		// The packet record is dropped last, because the caller, options and callback were all
		// read from it above; after a parse failure the record it arrived for goes too.
		HttpPacketManager.getInstance().removePacketInfo(packet_seqid);
		HttpPacketManager.getInstance().removePacketInfo(arrived_seqid);
		
	}
	
	
	/**
	 * Error에 대한 처리를 해주는 method.<br>
	 * 
	 * @param caller 에러를 전달받을 Activity
	 * @param trcode 통신 트렌젝션 구분 코드
	 * @param reason 에러 코드
	 * @param msg 에러 정보
	 * @param options 옵션 정보
	 */
	public synchronized void handlingError(
		final AbstractActivity caller, 
		final String trcode,
		final int reason,
		final String msg,
		final NetReqOptions options) {
		ApplicationLog.i(CLASS_TAG, "// Handling Error trCode["+trcode+"], errCode["+reason+"], errMessage["+msg+"]");
		// A null caller leaves only the log line, and nothing is shown or forwarded.
		if ( caller != null ) {
			// Toasts and the activity callback must run on the UI thread, and this method is
			// reached from the request worker thread through the builders' error paths.
			caller.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String reasonCode		= String.valueOf(reason);
					String errorMessage		= msg;
					
					switch(reason) {
						// Codes 9996 and 9997 mark internal errors. An empty message is replaced
						// by the connection error string before the toast is shown.
						case 9996 :
						case 9997 :
							if( errorMessage == null || errorMessage.equals("") ) {
								errorMessage = caller.getString(Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_network_connection_error"));
							}
							Toast.makeText(caller, errorMessage, Toast.LENGTH_SHORT).show();
							caller.handlingError( _agent, trcode, reasonCode, errorMessage, options );
							break;
						
						// A 404 always shows the connection error string and forwards that string
						// instead of msg.
						case 404: 
							String notFoundMessage	= caller.getString(Utils.getDynamicID(commHandle.getApplicationContext(), "string", "mp_network_connection_error"));
							Toast.makeText(caller, notFoundMessage, Toast.LENGTH_SHORT).show();
							caller.handlingError( _agent, trcode, reasonCode, notFoundMessage, options );
							break;
						// Other codes reach the activity with msg unchanged and without a toast.
						default:
							caller.handlingError( _agent, trcode, reasonCode, errorMessage, options );
							break;
					}
					
				}
			});
		}
	}
	
	@Override
	public synchronized void handlingError(int reason, String msg, int packetSeq) {
		// Options and trCode are read before the packet record is removed, because the removal
		// drops them.
		NetReqOptions options	= HttpPacketManager.getInstance().getNetworkOptions( packetSeq );
		String trCode			= (String) HttpPacketManager.getInstance().getTrCode( packetSeq );
		
		HttpPacketManager.getInstance().removeProgressDialog( packetSeq );
		HttpPacketManager.getInstance().removePacketInfo( packetSeq );
		
		handlingError((AbstractActivity)ActivityHistoryManager.getInstance().getTopActivity(), trCode, reason, msg, options);
	}
	

	public synchronized void handlingError(int reason, int resId, int packetSeq) {

		AbstractActivity activity =  (AbstractActivity)ActivityHistoryManager.getInstance().getTopActivity();
		
		String errorMsg = "";
		// Without a top activity the message stays empty, and the delegated overload then finds no
		// activity either, so nothing is shown.
		if(activity != null) {
			errorMsg = activity.getString(resId);
		}
		handlingError( reason, errorMsg, packetSeq);
	}


	@Override
	public void disconnect() {
		// Every pending packet record is dropped, including ones still waiting for a reply, before
		// the inherited connection is closed.
		HttpPacketManager.getInstance().clearAllPacketInfo();
		
		super.netDisconnect();
	}

}

/*
 * Runs one SOAP call off the UI thread and hands the outcome to a subclass. Subclasses supply the
 * call through getRequest, which runs on the background thread, and receive a SoapActionResponse
 * in onResponseResult on the UI thread. An optional progress dialog is shown in onPreExecute and
 * dismissed on either completion or cancellation. A delayed message on a Handler acts as a timeout
 * that cancels the task, and onPostExecute removes that message so a finished call is not
 * cancelled afterwards.
 */
package unique.packagename.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import unique.packagename.R;

public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {
	
	private static final int MSG_STOP = 0;
	/**
	 * Timeout in milliseconds: 30 * 1000 = 30000, so 30 seconds after doInBackground starts.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	
	protected Context mContext;
	private boolean mHasShowProgressDialog;
	/**
	 * Created only when mHasShowProgressDialog is true; both dismiss calls check the same flag
	 * before touching it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the task, so
	 * MSG_STOP is handled there and the task must be built on a Looper thread. On MSG_STOP it
	 * cancels with interruption unless the task is already cancelled.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				if(!isCancelled()) {
					cancel(true);
				}
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		};
	};
	
	public SoapRequestAsyncTask(Context context, boolean hasShowProgressDialog) {
		this.mContext = context;
		this.mHasShowProgressDialog = hasShowProgressDialog;
	}
	
	@Override
	protected void onPreExecute() {
		if (mHasShowProgressDialog) {
			progressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(R.string.callback_message_connecting));
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected SoapActionResponse doInBackground(Void... params) {
		// Starts the timeout. If the call is still running after 30 seconds, the handler cancels
		// the task, and AsyncTask then runs onCancelled instead of onPostExecute.
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		
		SoapActionResponse response = null;
		SoapAction soapAction = getRequest();
		
		try {
			SoapSerializationEnvelope envelopeVal = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			// Tells ksoap2 to format the envelope the way .NET services expect.
			envelopeVal.dotNet = true;
			envelopeVal.setOutputSoapObject(soapAction.getRequest());

			HttpTransportSE androidHttpTransport = new HttpTransportSE(soapAction.getUrl());

			androidHttpTransport.call(soapAction.getAction(), envelopeVal);
			SoapObject resultsRequestSOAP = (SoapObject) envelopeVal.getResponse();
			response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_OK, resultsRequestSOAP, null);
		} catch (IOException ioe) {
			Log.w("IOStream problem with connection to remote server",
					ioe);
			response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, ioe);
		} catch (XmlPullParserException e) {
			Log.w("XmlPullParserException problem with connection to remote server",
					e);
			response = new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, e);
		}
		
		return response;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPostExecute(SoapActionResponse result) {
		// Drops the pending timeout so it cannot cancel the task after it has already finished.
		mHandler.removeMessages(MSG_STOP);
		if (mHasShowProgressDialog) {
			progressDialog.dismiss();
		}

		// Runs on the UI thread after the dialog is gone; this is the only route by which results
		// reach the subclass.
		onResponseResult(result);
	}
	
	public abstract SoapAction getRequest();
	
	public abstract void onResponseResult(SoapActionResponse response);
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mHasShowProgressDialog) {
			progressDialog.dismiss();
		}
		
		connectionTimeoutAlert();
	}
	
	private void connectionTimeoutAlert() {
	}
}

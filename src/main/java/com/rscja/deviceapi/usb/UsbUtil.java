/*
 * Manages one USB device: asks for permission, opens it, claims its first interface, picks its in
 * and out endpoints, writes data in packet-sized chunks and reads on a background thread that
 * passes each received transfer to dataCallback. initContext must run before openDevice, because
 * openDevice uses the context and usbManager it stores. openDevice registers a receiver for
 * permission, attach and detach broadcasts, and a detach of the open device calls releaseDevice.
 * releaseDevice stops the reader, unregisters the receiver, closes the connection and reports
 * DISCONNECTED through statusCallback. The synchronized public methods share the connection and
 * endpoint fields with the reader thread.
 */
package com.rscja.deviceapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import core.util.common.ByteFormat;
import core.util.common.DebugLog;

import com.rscja.deviceapi.interfaces.ConnectionStatus;

import java.util.Arrays;

/**
 * UsbUtil ( usb 工具类,读写USB 设备 )
 */
public class UsbUtil extends UsbBase
{
	private UsbManager usbManager;
	private PendingIntent permissionIntent;
	private Context context;
	private UsbReceiver receiver = null;
	private String tag = "DeviceAPI_USBUtil";
	/**
	 * Volatile so the reader thread's loop sees the false written by stopReceiverThread from
	 * another thread.
	 */
	private volatile boolean receiving = false;
	private ReceiverThread receiverThread = null;
	/**
	 * Set only when openDevice fully succeeds; UsbReceiver matches detach events against it and
	 * releaseDevice returns it.
	 */
	private UsbDevice usbDevice = null;
	private UsbDeviceConnection connection;
	private UsbEndpoint outEndpoint;
	private UsbEndpoint inEndpoint;
	private UsbInterface usbInterface;
	
	
	
	/**
	 * 请求USB 权限
	 * 
	 * @param context
	 * @param device
	 *            ：USB 设备。
	 * @param permissionIntent
	 *            ：授权结果广播的 PendingIntent，为 null 时不请求权限。
	 */
	private void requestPermission(Context context, UsbDevice device, PendingIntent permissionIntent)
	{
		if (context == null)
			return;
		// Does nothing for a null device; when permission is missing and no PendingIntent exists,
		// it only logs.
		if(device != null){
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if (usbManager.hasPermission(device)){
				DebugLog.log(tag, "requestPermission 已经获取到权限");
			}else{
				if(permissionIntent != null){
					usbManager.requestPermission(device, permissionIntent);
					DebugLog.log(tag, "requestPermission 请求USB权限");
				}else{
					DebugLog.log(tag, "requestPermission 请注册USB广播");
				}
			}
		}
	}
	
	
	
	private boolean hasPermission(Context context, UsbDevice device)
	{
		if (context == null)
			return false;
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		return usbManager.hasPermission(device);
	}
	
	/**
	 * Sends one packet of at most outMax bytes with a 500 ms timeout. It returns -10001 with no
	 * connection, -10002 for null, -10003 when too long, otherwise the bulkTransfer result.
	 */
	private int send(byte[] bytes){
		DebugLog.log(tag, "send");
		if (connection == null || outEndpoint == null)
		{
			DebugLog.log(tag, "send usbConnection==null || usbEndpointOut==null");
			return -10001;
		}
		
		int outMax = getOutMaxPacketSize();
		if(bytes == null){
			DebugLog.log(tag, "send bytes==null");
			return -10002;
		}else if(bytes.length > outMax){
			DebugLog.log(tag, "send  bytes.length="+bytes.length+"  ,outMax="+outMax);
			return -10003;
		}
		
		// The packet is always outMax long and zero-padded, e.g. 10 bytes with outMax 64 go out as
		// 64 bytes ending in 54 zeros.
		byte[] data = new byte[outMax];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		DebugLog.log(tag, "send data==================================>");
		DebugLog.log(tag, "send data=" + ByteFormat.bytesToHexString(data, outMax));
		int result = connection.bulkTransfer(outEndpoint,data, outMax, 500);
		DebugLog.log(tag, "send result=" + result);
		return result;
	}
	
	/**
	 * 注册广播
	 * 
	 * @param context
	 */
	private void registerReceiver(Context context)
	{
		if (permissionIntent == null)
		{
			// Created once and reused until unregisterReceiver clears it.
			permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		}
		if (receiver == null)
		{
			receiver = new UsbReceiver();
			IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			context.registerReceiver(receiver, intentFilter);
		}
	}
	
	/**
	 * Returns 0 without an endpoint; writeData rejects that and ReceiverThread sizes its buffer
	 * from it.
	 */
	private int getInMaxPacketSize()
	{
		if(inEndpoint == null)
		{
			return 0;
		}
		int inMax = inEndpoint.getMaxPacketSize();
		DebugLog.log(tag, "usbEndpointIn   inMax=" + inMax);
		return inMax;
	}
	
	private int getOutMaxPacketSize()
	{
		if(outEndpoint == null){
			return 0;
		}
		int outMax = outEndpoint.getMaxPacketSize();
		DebugLog.log(tag, "usbEndpointOut   inMax=" + outMax);
		return outMax;
	}
	
	private void startReceiverThread()
	{
		DebugLog.log(tag, "startReceiverThread"+" receiverDataThread="+receiverThread);
		// Starts a thread only if none exists; receiving is set before start so the loop does not
		// exit at once.
		if (receiverThread == null)
		{
			receiving = true;
			receiverThread = new ReceiverThread();
			receiverThread.start();
		}
		
	}
	
	private void stopReceiverThread()
	{
		// Cleared first so the loop ends after its current transfer; join waits at most 500 ms.
		receiving = false;
		if (receiverThread != null)
		{
			receiverThread.interrupt();
			try
			{
				// Lets the thread finish its last transfer before the connection is closed.
				receiverThread.join(500);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt status that the catch consumed.
				Thread.currentThread().interrupt();
			}
			receiverThread = null;
		}
	}
	
	private void unregisterReceiver()
	{
		// Cleared so the next openDevice creates a new PendingIntent.
		permissionIntent = null;
		if (receiver != null)
		{
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	@Override
	public synchronized int openDevice(UsbDevice usbDevice)
	{
		// An already open connection returns 0 without looking at the given device.
		if(connection != null){
			DebugLog.log(tag, "");
			return 0;
		}
		// The receiver is registered before the device checks, so it stays registered after a -1
		// or 2 result until releaseDevice.
		registerReceiver(context);
		if (usbDevice == null)
		{
			return -1;
		}
		usbInterface = usbDevice.getInterface(0);
		if(!hasPermission(context, usbDevice)){
			DebugLog.log(tag, "");
			requestPermission(context, usbDevice, permissionIntent);
			// Result 2 means permission was requested; the receiver's permission branch only logs,
			// so the caller must call openDevice again.
			return 2;
		}
		connection = usbManager.openDevice(usbDevice);
		if (connection == null)
		{
			DebugLog.log(tag, "openPort usbConnection == null.");
			return -1;
		}
		if (connection.claimInterface(usbInterface, true))
		{
			DebugLog.log(tag, "openPort 找到 USB 设备接口.");
			// Each endpoint is sorted by direction, any non-IN one counts as out, and with several
			// in one direction the last wins.
			for (int j = 0; j < usbInterface.getEndpointCount(); j++)
			{
				UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
				if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
				{
					inEndpoint = usbEndpoint;
					DebugLog.log(tag, "openPort usbEndpointIn = " + usbEndpoint);
				}
				else
				{
					outEndpoint = usbEndpoint;
					DebugLog.log(tag, "openPort  usbEndpointOut = " + usbEndpoint);
				}
			}
			// Started only after inEndpoint is set, since the thread sizes its buffer from it.
			startReceiverThread();
			this.usbDevice = usbDevice;
			return 0;
		}else{
			// Clearing connection lets a later openDevice retry instead of returning 0.
			connection.close();
			connection = null;
			DebugLog.log(tag, "openPort 没有找到 USB 设备接口.");
			return -1;
		}
		
	}
	


	@Override
	public synchronized int writeData(byte[] bytes)
	{
		int result = 0;
		int outMax = getOutMaxPacketSize();
		if(bytes == null || bytes.length==0){
			DebugLog.log(tag, "sendData bytes==null");
			result = -10002;
			return result;
		}
		if(outMax<=0){
			DebugLog.log(tag, "sendData outMax<=0");
			result = -10004;
			return result;
		}
		
		// 按最大包长分包发送
		int count = bytes.length/outMax + (bytes.length%outMax > 0 ? 1 : 0);
		byte[] data = null;
		if(count==1){
			result = send(bytes);
		}
		else{
			for (int i = 0; i < count; i++)
			{
				if (i == count - 1)
				{
					data = Arrays.copyOfRange(bytes, i * outMax, bytes.length);
					result = send(data);
					
					DebugLog.log(tag, "sendData" + " 第" + i + "" + result);
					// Stops at the first send returning 0 or less; the returned result is from the
					// last chunk tried, so success reports only the final chunk's count.
					if (result <= 0)
					{
						break;
					}
				}
				else
				{
					data = Arrays.copyOfRange(bytes, i * outMax, (i * outMax) + outMax);
					result = send(data);
					DebugLog.log(tag, "sendData" + " 第" + i + "" + result);
					if (result <= 0)
					{
						break;
					}
					// Pauses 5 ms between chunks but not after the last.
					SystemClock.sleep(5);
				}
			}
		}
		return result;
	}

	@Override
	public synchronized UsbDevice releaseDevice()
	{
		// The reader is stopped before the connection closes so it does not keep transferring on
		// it.
		stopReceiverThread();
		unregisterReceiver();
		if (connection == null)
		{
			DebugLog.log(tag, "closeport usbConnection == null");
			// DISCONNECTED is reported even when nothing was open.
			if (statusCallback != null)
			{
				statusCallback.getStatus(ConnectionStatus.DISCONNECTED, usbDevice);
			}
			return null;
		}
		try
		{
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
			inEndpoint = null;
			outEndpoint = null;
			usbInterface = null;
			DebugLog.log(tag, "closeport Device closed.");
		}
		catch (Exception e)
		{
			// The exception is logged; fields after the failing call keep their values, but the
			// device is still cleared and reported.
			DebugLog.log(tag, "closeport Exception: " + e.getMessage());
		}
		UsbDevice device = usbDevice;
		usbDevice = null;
		if (statusCallback != null)
		{
			statusCallback.getStatus(ConnectionStatus.DISCONNECTED, device);
		}
		return device;
	}
	

	/**
	 * Only detach acts; attach and permission results are just logged.
	 */
	class UsbReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			DebugLog.log(tag, "UsbReceiver" + " action:" + action);
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				DebugLog.log(tag, "");
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Only the detach of the open device releases it.
				if (usbDevice != null && usbDevice.equals(UsbUtil.this.usbDevice))
				{
					// Runs on the thread delivering the broadcast and can block it up to 500 ms
					// while the reader is joined.
					releaseDevice();
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				DebugLog.log(tag, "");
			}
			else if (ACTION_USB_PERMISSION.equals(action))
			{
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				DebugLog.log(tag, "" + granted);
				if (granted)
				{
					DebugLog.log(tag, "");
				}
				else
				{
					DebugLog.log(tag, "");
				}

			}
		}

	}

	@Override
	public ConnectionStatus getStatus2()
	{
		// Always returns null.
		return null;
	}

	@Override
	public synchronized void initContext(Context context)
	{
		this.context = context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public UsbDeviceConnection getConnection()
	{
		return this.connection;
	}
	


	class ReceiverThread extends Thread
	{

		@Override
		public void run()
		{
			long i = 0;
			// Buffer size is fixed once when the thread starts.
			int maxLength = getInMaxPacketSize();
			byte[] buffer = new byte[maxLength];
			while (receiving)
			{
				try
				{
					// Ends the thread when the endpoint has been cleared.
					if (inEndpoint == null)
					{
						DebugLog.log(tag, "ReceiverData == null");
						return;
					}
					// Zeroed each pass; only the first length bytes are copied out.
					Arrays.fill(buffer, (byte) 0);
					// The 200 ms timeout makes the loop recheck receiving; results of 0 or less,
					// such as timeouts, are skipped.
					int length = connection.bulkTransfer(inEndpoint, buffer, maxLength, 200);
					if (length > 0)
					{
						byte[] receiverData = Arrays.copyOfRange(buffer, 0, length);
						if (DebugLog.isDebug())
						{
							DebugLog.log(tag, i++ + " ReceiverData： " + ByteFormat.bytesToHexString(receiverData, receiverData.length));
						}
						if (dataCallback != null)
						{
							// The callback runs on this reader thread and gets a fresh copy.
							dataCallback.getData(receiverData);
						}
					}
				}
				catch (Exception ex)
				{
					// Exceptions are logged and the loop keeps going while receiving is true.
					DebugLog.log(tag, "ReceiverData == ex=" + ex.toString());
				}
			}

		}
	}
}

/*
 * Defines a Binder interface for starting, cancelling and polling a download in a service and for
 * registering download callbacks across processes. A client turns an IBinder into an IEBIDownload
 * with Stub.asInterface. It gets the service's own Stub when in the same process, and a Proxy
 * otherwise. Each Proxy method writes the interface token into a Parcel, sends it with its
 * transaction code, then reads an exception marker and any result. Stub.onTransact checks the
 * token, calls the matching abstract method and writes the reply in the order the Proxy reads it.
 */
package jp.zensatec.ebireader.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEBIDownload extends IInterface {
	abstract class Stub extends Binder implements IEBIDownload {
		private static final String DESCRIPTOR = "jp.zensatec.ebireader.net.IEBIDownload";

		/**
		 * Transaction codes run consecutively from FIRST_CALL_TRANSACTION. Proxy and onTransact
		 * must agree on each code, so changing one side alone routes calls to the wrong method.
		 */
		static final int TRANSACTION_startDownload = (FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_cancelDownload = (FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_inDownload = (FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_registerCallback = (FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_unregisterCallback = (FIRST_CALL_TRANSACTION + 4);

		private static class Proxy implements IEBIDownload {
			/**
			 * Binder of the remote service object; every Proxy call is forwarded through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			// call from client

			/**
			 * start download in the service
			 * @return result returned by the service
			 */
			public int startDownload() throws RemoteException {
				// Both parcels come from the shared pool and are recycled in the finally block, so
				// they are returned even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					// The token must be written first, because onTransact reads it with
					// enforceInterface before anything else.
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_startDownload, data,
							reply, 0);
					// Rethrows any exception the service wrote into the reply. It must come before
					// readInt, since the service writes the no-exception marker ahead of the
					// result.
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			/** cancel operation */
			public int cancelDownload() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_cancelDownload, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * check whether now in_download started
			 * @return true: in download/ false: not in download
			 */
			public boolean inDownload() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_inDownload, _data,
							_reply, 0);
					_reply.readException();
					// The service encodes the boolean as 1 or 0, so any non-zero value reads as
					// true.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void registerCallback(IEBIDownloadCallback callback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which Stub.asInterface on the
					// receiving side turns back into null.
					_data.writeStrongBinder((null != callback) ? callback
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregisterCallback(IEBIDownloadCallback callback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((null != callback) ? callback
							.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		// call from client finish

		public static IEBIDownload asInterface(IBinder obj) {
			// Returns the local Stub unchanged when the binder lives in this process, so calls
			// skip parcel marshalling; otherwise it wraps the binder in a Proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((null != iin) && (iin instanceof IEBIDownload))) {
				return ((IEBIDownload) iin);
			}
			return new Stub.Proxy(obj);
		}

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it for same-process callers.
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_startDownload: {
				// enforceInterface throws SecurityException when the caller's token does not match
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				int _result = this.startDownload();
				// Writing the no-exception marker before the result keeps the layout that the
				// Proxy's readException then readInt expects.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_cancelDownload: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.cancelDownload();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_inDownload: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.inDownload();
				reply.writeNoException();
				reply.writeInt((_result) ? 1 : 0);
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				IEBIDownloadCallback callback = IEBIDownloadCallback.Stub
						.asInterface(data.readStrongBinder());
				this.registerCallback(callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				IEBIDownloadCallback callback = IEBIDownloadCallback.Stub
						.asInterface(data.readStrongBinder());
				this.unregisterCallback(callback);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	// call from service

	public int startDownload() throws RemoteException;

	public int cancelDownload() throws RemoteException;

	public boolean inDownload() throws RemoteException;

	public void registerCallback(IEBIDownloadCallback callback)
			throws RemoteException;

	public void unregisterCallback(IEBIDownloadCallback callback)
			throws RemoteException;
}

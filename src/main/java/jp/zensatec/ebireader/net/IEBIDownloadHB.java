/*
 * Defines a cross-process interface for controlling book downloads and page reads, with a
 * Binder-based implementation for both ends of the connection. On the client side, Proxy writes
 * the interface token and the arguments into a Parcel and calls transact with a transaction code.
 * It then reads back the exception header and the result. On the service side, Stub.onTransact
 * checks the token, reads the arguments in the same order, calls the concrete implementation and
 * writes the reply. Both sides must agree on the descriptor, on every transaction code and on the
 * order of the Parcel fields. Callbacks cross the boundary as binder objects.
 */
package jp.zensatec.ebireader.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Services implement this by extending Stub. Clients obtain an instance through Stub.asInterface,
 * so they never deal with parcels directly.
 */
public interface IEBIDownloadHB extends IInterface {

    /**
     * ダウンロード中かどうかを返します。
     * 
     * @return ダウンロード状態
     * @throws RemoteException
     */
    public boolean isDownloading() throws RemoteException;

    /**
     * ダウンロードの開始を要求します。
     * 
     * @return 結果コード
     * @throws RemoteException
     */
    public int startDownload() throws RemoteException;

    /**
     * ダウンロードの停止を要求します。
     * 
     * @return 結果コード
     * @throws RemoteException
     */
    public int cancelDownload() throws RemoteException;

    /**
     * 指定ページの読み込みを要求します。
     * 
     * @param index ファイルのインデックス
     * @return 結果コード
     * @throws RemoteException
     */
    public int readPage(final int index) throws RemoteException;

    /**
     * プレダウンロード用のヘッダーチェックを要求します。
     * 
     * @param shelfCode 本棚コード
     * @param bookCode 書籍コード
     * @param hashedOnlineKey hashされたユーザごとのオンラインID
     * @param decryptKey DRM解除キー
     * @return 結果コード
     * @throws RemoteException
     */
    public int requestPreHeader(final String shelfCode, final String bookCode,
                                final String hashedOnlineKey, final String decryptKey) throws RemoteException;

    /**
     * プレダウンロードの実行を要求します。
     * 
     * @param index ファイルのインデックス
     * @return 結果コード
     * @throws RemoteException
     */
    public int requestPrePage(int index) throws RemoteException;

    /**
     * 指定キーで指定されたプレダウンロードを停止します。
     * 
     * @param key 停止対象を示すキー
     * @throws RemoteException
     */
    public void cancelPreDownload(final String key) throws RemoteException;

    /**
     * コールバックを登録します。
     * 
     * @param cb コールバックインスタンス
     * @throws RemoteException
     */
    public void registerCallback(final IEBIDownloadCallback cb) throws RemoteException;

    /**
     * 登録されたコールバックの登録を解除します。
     * 
     * @param cb コールバックインスタンス
     * @throws RemoteException
     */
    public void unregisterCallback(final IEBIDownloadCallback cb) throws RemoteException;

    /**
     * Stub runs inside the service process and turns incoming transactions into calls on the
     * abstract interface methods that a subclass implements. Stub.asBinder returns the object
     * itself, so the service can hand it out as its binder.
     */
    public static abstract class Stub extends Binder implements IEBIDownloadHB {

        /**
         * Proxy writes this token at the head of every request, and enforceInterface in onTransact
         * checks it. The same string is also the key that attachInterface and queryLocalInterface
         * use, so changing it on one side alone breaks every call.
         */
        private static final String DESCRIPTOR = "jp.zensatec.ebireader.net.IEBIDownloadHB";
        /**
         * The service dispatches on these numeric codes, not on the order in which methods are
         * declared. Proxy and Stub must use identical values, and renumbering one breaks clients
         * built against the old values.
         */
        static final int TRANSACTION_startDownload = 1;
        static final int TRANSACTION_cancelDownload = 2;
        static final int TRANSACTION_isDownloading = 3;
        static final int TRANSACTION_readPage = 4;
        static final int TRANSACTION_requestPreHeader = 5;
        static final int TRANSACTION_requestPrePage = 6;
        static final int TRANSACTION_cancelPreDownload = 7;
        static final int TRANSACTION_registerCallback = 8;
        static final int TRANSACTION_unregisterCallback = 9;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
         * caller lives in the same process. asInterface can then return it directly instead of
         * wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process that implements this interface
         * is returned as is, so its calls become plain method calls. Any other binder is wrapped
         * in a new Proxy that marshals each call.
         */
        public static IEBIDownloadHB asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof IEBIDownloadHB)) {
                return (IEBIDownloadHB)iInterface;
            } else {
                return new Proxy(obj);
            }
        }

        /**
         * Each case follows the same steps: verify the token, read the arguments in the order
         * Proxy wrote them, call the implementation, write the no-exception header, then write any
         * result. Returning true reports that the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                                                                                throws RemoteException {
            switch (code) {
            // This standard Binder code asks for the interface name, so the descriptor is written
            // back without any token check.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_startDownload:
                data.enforceInterface(DESCRIPTOR);
                final int res1 = this.startDownload();
                reply.writeNoException();
                reply.writeInt(res1);
                return true;
            case TRANSACTION_cancelDownload:
                data.enforceInterface(DESCRIPTOR);
                final int res2 = this.cancelDownload();
                reply.writeNoException();
                reply.writeInt(res2);
                return true;
            case TRANSACTION_isDownloading:
                data.enforceInterface(DESCRIPTOR);
                final boolean res3 = this.isDownloading();
                reply.writeNoException();
                // Parcel has no direct boolean here, so true is sent as 1 and false as 0.
                // Proxy.isDownloading treats any non-zero value as true.
                reply.writeInt(res3 ? 1 : 0);
                return true;
            case TRANSACTION_readPage:
                data.enforceInterface(DESCRIPTOR);
                final int arg0 = data.readInt();
                final int res4 = this.readPage(arg0);
                reply.writeNoException();
                reply.writeInt(res4);
                return true;
            // The four strings must be read in the exact order Proxy.requestPreHeader writes them:
            // shelf code, book code, hashed online key, decrypt key. Swapping two of them would
            // silently pass wrong values.
            case TRANSACTION_requestPreHeader:
                data.enforceInterface(DESCRIPTOR);
                final String shelfCode = data.readString();
                final String bookCode = data.readString();
                final String hashOnlineKey = data.readString();
                final String decryptKey = data.readString();
                final int res5 = this.requestPreHeader(shelfCode, bookCode, hashOnlineKey, decryptKey);
                reply.writeNoException();
                reply.writeInt(res5);
                return true;
            case TRANSACTION_requestPrePage:
                data.enforceInterface(DESCRIPTOR);
                final int idx = data.readInt();
                final int res6 = this.requestPrePage(idx);
                reply.writeNoException();
                reply.writeInt(res6);
                return true;
            // This void method writes only the no-exception header. Proxy.cancelPreDownload
            // therefore reads no value after readException.
            case TRANSACTION_cancelPreDownload:
                data.enforceInterface(DESCRIPTOR);
                final String arg0_1 = data.readString();
                this.cancelPreDownload(arg0_1);
                reply.writeNoException();
                return true;
            case TRANSACTION_registerCallback:
                data.enforceInterface(DESCRIPTOR);
                // The callback arrives as a raw binder and is turned back into an
                // IEBIDownloadCallback. A null binder sent by the client yields a null argument
                // here.
                final IEBIDownloadCallback cb1 =
                    IEBIDownloadCallback.Stub.asInterface(data.readStrongBinder());
                this.registerCallback(cb1);
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterCallback:
                data.enforceInterface(DESCRIPTOR);
                final IEBIDownloadCallback cb2 =
                    IEBIDownloadCallback.Stub.asInterface(data.readStrongBinder());
                this.unregisterCallback(cb2);
                reply.writeNoException();
                return true;
            }
            // Codes not listed above go to Binder.onTransact, which handles the framework's own
            // codes and reports unknown ones as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy lives in the client process and holds the remote binder. Each method obtains a
         * request parcel and a reply parcel, transacts, and recycles both parcels in finally,
         * whether the call succeeds or throws.
         */
        private static class Proxy implements IEBIDownloadHB {

            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int startDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call. The calling thread blocks until the
                    // service's onTransact returns and the reply parcel has been filled.
                    mRemote.transact(TRANSACTION_startDownload, _data, _reply, 0);
                    // readException must come before reading the result, because Stub writes the
                    // exception header first. If the service side threw, the exception is rethrown
                    // here and no result is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int cancelDownload() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_cancelDownload, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isDownloading() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isDownloading, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int readPage(final int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The index goes after the token, matching the readInt that Stub performs
                    // right after enforceInterface.
                    _data.writeInt(index);
                    mRemote.transact(TRANSACTION_readPage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestPreHeader(final String shelfCode, final String bookCode,
                                        final String hashedOnlineKey, final String decryptKey)
                                                                                              throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here defines the wire layout that the requestPreHeader case
                    // in onTransact reads back.
                    _data.writeString(shelfCode);
                    _data.writeString(bookCode);
                    _data.writeString(hashedOnlineKey);
                    _data.writeString(decryptKey);
                    mRemote.transact(TRANSACTION_requestPreHeader, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestPrePage(final int index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    mRemote.transact(TRANSACTION_requestPrePage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelPreDownload(final String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_cancelPreDownload, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(final IEBIDownloadCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, so the service receives null
                    // rather than the call failing in the client.
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(final IEBIDownloadCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

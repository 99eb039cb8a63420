/*
 * Plain holder for one stored notification, filled by NotificationDataManager.readMessage and
 * shown by NotificationAdapter. Any field left unset stays null.
 */
package jp.zensatec.ebireader.notification;

public class NotificationData {

    /**
     * Holds the delivery date as text already formatted as yyyy/MM/dd, not the stored millisecond
     * timestamp.
     */
    private String _created;   // 配信日
    private String _message;
    private String _category;
    private String _image_url; // プッシュ画像URL
    private String _url;

    public void set_created(String v) {
        this._created = v;
    }
    public void set_message(String v) {
        this._message = v;
    }
    public void set_category(String v) {
        this._category = v;
    }
    public void set_url(String v) {
        this._url = v;
    }
    public void set_image_url(String v) {
        this._image_url = v;
    }

    public String get_created() {
        return _created;
    }
    public String get_mesage() {
        return _message;
    }
    public String get_category() {
        return _category;
    }
    public String get_url() {
        return _url;
    }
    public String get_image_url() {
        return _image_url;
    }
}

/*
 * Gson model for a JSON object whose "campaign" array maps to a list; the list stays null when the
 * key is absent.
 */
package jp.zensatec.ebireader.campaign;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

// キャンペーンリモートデータクラス
public class CampaginRemoteDevice {
	@Expose
	@SerializedName("campaign")
	private List<CampaignData> campaign = null;

	public List<CampaignData> getCampaign() {
		return campaign;
	}

	public void setCampaign(List<CampaignData> campaignData) {
		this.campaign = campaignData;
	}
}

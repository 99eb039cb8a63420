package jp.zensatec.ebireader.campaign;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CampaignData {
    @Expose
    @SerializedName("manifacture")
    private String manifacture;
    @Expose
    @SerializedName("model_no")
    private String modelNo;

    public String getModelNo() {
        return modelNo;
    }

    public void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }

    public String getManifacture() {
        return manifacture;
    }

    public void setManifacture(String manifacture) {
        this.manifacture = manifacture;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CampaignData)) {
            return false;
        }

        final CampaignData otherData = (CampaignData) obj;
        return this.manifacture.equals(otherData.getManifacture())
                && this.modelNo.equals(otherData.getModelNo());
    }

}

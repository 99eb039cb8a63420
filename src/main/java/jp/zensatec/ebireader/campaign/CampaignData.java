/*
 * A Gson-mapped pair of manufacturer (JSON key "manifacture") and model number. Equality and
 * hashing both use the two fields and treat null as a value of its own.
 */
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
        return sameValue(this.manifacture, otherData.getManifacture())
                && sameValue(this.modelNo, otherData.getModelNo());
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, so for example two null fields hash to 0.
        int result = manifacture == null ? 0 : manifacture.hashCode();
        result = 31 * result + (modelNo == null ? 0 : modelNo.hashCode());
        return result;
    }

    private static boolean sameValue(final String a, final String b) {
        // Two nulls are equal, and null never equals a non-null string.
        return a == null ? b == null : a.equals(b);
    }

}

/*
 * Holds one region's code, name and server addresses as a serializable bean. The sixteen address
 * fields each have a getter and a setter, so any single address can be replaced without touching
 * the others. area_code, area_name and url_json have getters only, and nothing in this class
 * assigns them. A Domain is a plain holder: it does not check or normalise any address.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * One region's set of server addresses, as the domain list gives it.
 */
public class Domain implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized Domain objects readable after
     * compatible changes to the class; changing the number would make those stored objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String area_code;
    private String area_name;
    private String api_url;
    private String lp_url;
    private String pls_url;
    private String sso_url;
    private String tms_url;
    private String gl_url;
    private String pat_url;
    private String cms_url;
    private String hdxx_url;
    private String lcs_url;
    private String tqms_url;
    private String eng_url;
    private String wk_url;
    private String download_url;
    private String upload_url;
    private String ub_url;
    private String url_json;

    public String getAreaCode() { return area_code; }
    public String getAreaName() { return area_name; }
    public String getUrl_json() { return url_json; }
    public String getApi_url() { return api_url; }
    public void setApi_url(String url) { this.api_url = url; }
    public String getLp_url() { return lp_url; }
    public void setLp_url(String url) { this.lp_url = url; }
    public String getPls_url() { return pls_url; }
    public void setPls_url(String url) { this.pls_url = url; }
    public String getSso_url() { return sso_url; }
    public void setSso_url(String url) { this.sso_url = url; }
    public String getTms_url() { return tms_url; }
    public void setTms_url(String url) { this.tms_url = url; }
    public String getGl_url() { return gl_url; }
    public void setGl_url(String url) { this.gl_url = url; }
    public String getPat_url() { return pat_url; }
    public void setPat_url(String url) { this.pat_url = url; }
    public String getCms_url() { return cms_url; }
    public void setCms_url(String url) { this.cms_url = url; }
    public String getHdxx_url() { return hdxx_url; }
    public void setHdxx_url(String url) { this.hdxx_url = url; }
    public String getLcs_url() { return lcs_url; }
    public void setLcs_url(String url) { this.lcs_url = url; }
    public String getTqms_url() { return tqms_url; }
    public void setTqms_url(String url) { this.tqms_url = url; }
    public String getEng_url() { return eng_url; }
    public void setEng_url(String url) { this.eng_url = url; }
    public String getWk_url() { return wk_url; }
    public void setWk_url(String url) { this.wk_url = url; }
    public String getDownload_url() { return download_url; }
    public void setDownload_url(String url) { this.download_url = url; }
    public String getUpload_url() { return upload_url; }
    public void setUpload_url(String url) { this.upload_url = url; }
    public String getUb_url() { return ub_url; }
    public void setUb_url(String url) { this.ub_url = url; }
}

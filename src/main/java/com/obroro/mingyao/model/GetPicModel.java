package com.obroro.mingyao.model;

/** Reply of getPics: data is a JSON array text of Pics, e.g. [{"url":"..."}]. */
public class GetPicModel extends BaseDTOModel {
    private String data;

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}

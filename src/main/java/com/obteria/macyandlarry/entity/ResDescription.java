package com.obteria.macyandlarry.entity;

import java.io.Serializable;
import java.util.List;

/** The server's description of a resource found by rcode. */
public class ResDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<VcomResourse> res_list;

    public boolean hasContent() {
        return res_list != null && !res_list.isEmpty();
    }
}

/*
 * Answer holding a paged list of expense rows: data has r1_DetailList and a page object. Every row
 * field is the raw JSON string, so whoever reads numbers or times must parse them.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.List;

/** Answer of getExpenseDetail (getPayMent). */
public class ExpenseModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * Null, not empty, when the JSON has no list.
         */
        private List<R1DetailListBean> r1_DetailList;
        public List<R1DetailListBean> getR1_DetailList() { return r1_DetailList; }
        public void setR1_DetailList(List<R1DetailListBean> r1_DetailList) { this.r1_DetailList = r1_DetailList; }
        private PageBean page;
        public PageBean getPage() { return page; }
        public void setPage(PageBean page) { this.page = page; }
        public static class R1DetailListBean implements Serializable {
            private String logid;
            public String getLogid() { return logid; }
            public void setLogid(String logid) { this.logid = logid; }
            private String addtime;
            public String getAddtime() { return addtime; }
            public void setAddtime(String addtime) { this.addtime = addtime; }
            private String basenum;
            public String getBasenum() { return basenum; }
            public void setBasenum(String basenum) { this.basenum = basenum; }
            private String longtime;
            public String getLongtime() { return longtime; }
            public void setLongtime(String longtime) { this.longtime = longtime; }
            private String num;
            public String getNum() { return num; }
            public void setNum(String num) { this.num = num; }
        }
        /**
         * Adds nothing of its own; it reuses PayModel.Data.PageBean under this name, so it parses
         * the same page JSON.
         */
        public static class PageBean extends PayModel.Data.PageBean {
        }
    }
}

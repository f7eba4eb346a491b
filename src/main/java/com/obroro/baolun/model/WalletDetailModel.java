package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.List;

/** Answer of walletDetail (walletDetails). */
public class WalletDetailModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private List<R1_DetailList> r1_DetailList;
        public List<R1_DetailList> getR1_DetailList() { return r1_DetailList; }
        public void setR1_DetailList(List<R1_DetailList> r1_DetailList) { this.r1_DetailList = r1_DetailList; }
        private PageBean page;
        public PageBean getPage() { return page; }
        public void setPage(PageBean page) { this.page = page; }
        public static class R1_DetailList implements Serializable {
            private String type;
            public String getType() { return type; }
            public void setType(String type) { this.type = type; }
            private String payment;
            public String getPayment() { return payment; }
            public void setPayment(String payment) { this.payment = payment; }
            private String payTime;
            public String getPayTime() { return payTime; }
            public void setPayTime(String payTime) { this.payTime = payTime; }
            private String amount;
            public String getAmount() { return amount; }
            public void setAmount(String amount) { this.amount = amount; }
        }
        public static class PageBean implements Serializable {
            private int pageIndex;
            public int getPageIndex() { return pageIndex; }
            public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
            private int pageSize;
            public int getPageSize() { return pageSize; }
            public void setPageSize(int pageSize) { this.pageSize = pageSize; }
            private int totalCount;
            public int getTotalCount() { return totalCount; }
            public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
            private int totalPage;
            public int getTotalPage() { return totalPage; }
            public void setTotalPage(int totalPage) { this.totalPage = totalPage; }
        }
    }
}

/*
 * Answer holding a paged coupon list: data has the coupon rows, an int count, and a page object of
 * PayModel's page type, so paging code reads it the same way. Coupon fields stay as JSON strings,
 * money and endtime included, and are null when absent.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.List;

/** Answer of myCoupon (couponList). */
public class MyCouponModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * Null, not empty, when the JSON has no list.
         */
        private List<Coupon> r1_CouponList;
        public List<Coupon> getR1_CouponList() { return r1_CouponList; }
        public void setR1_CouponList(List<Coupon> r1_CouponList) { this.r1_CouponList = r1_CouponList; }
        /**
         * An int, so a missing count reads as 0; it comes from the server and need not match the
         * list size.
         */
        private int r2_Count;
        public int getR2_Count() { return r2_Count; }
        public void setR2_Count(int r2_Count) { this.r2_Count = r2_Count; }
        private PayModel.Data.PageBean page;
        public PayModel.Data.PageBean getPage() { return page; }
        public void setPage(PayModel.Data.PageBean page) { this.page = page; }
        public static class Coupon implements Serializable {
            private String couponid;
            public String getCouponid() { return couponid; }
            public void setCouponid(String couponid) { this.couponid = couponid; }
            private String title;
            public String getTitle() { return title; }
            public void setTitle(String title) { this.title = title; }
            private String money;
            public String getMoney() { return money; }
            public void setMoney(String money) { this.money = money; }
            private String endtime;
            public String getEndtime() { return endtime; }
            public void setEndtime(String endtime) { this.endtime = endtime; }
            private String status;
            public String getStatus() { return status; }
            public void setStatus(String status) { this.status = status; }
        }
    }
}

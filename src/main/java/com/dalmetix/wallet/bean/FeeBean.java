/*
 * Fee reply with three tiers, fastest, normal and slowest, each holding a rate and an expected
 * wait in minutes. The three tier classes have identical fields but are separate types. Code that
 * handles one tier therefore needs a variant per class, or must copy the two values out.
 */
package com.dalmetix.wallet.bean;

public class FeeBean extends BaseEntity {

    /**
     * Stays null until set or parsed, so callers must check it before reading the tiers.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        /**
         * Any tier absent from the reply stays null, independently of the others.
         */
        private FastestBean fastest;
        private NormalBean normal;
        private SlowestBean slowest;

        public FastestBean getFastest() {
            return fastest;
        }

        public void setFastest(FastestBean fastest) {
            this.fastest = fastest;
        }

        public NormalBean getNormal() {
            return normal;
        }

        public void setNormal(NormalBean normal) {
            this.normal = normal;
        }

        public SlowestBean getSlowest() {
            return slowest;
        }

        public void setSlowest(SlowestBean slowest) {
            this.slowest = slowest;
        }

        public static class FastestBean {

            /**
             * Primitive doubles default to 0 when missing, so a 0 rate can mean either a real zero
             * or an absent value.
             */
            private double rate;
            private double waitTimeInMinutes;

            public double getRate() {
                return rate;
            }

            public void setRate(double rate) {
                this.rate = rate;
            }

            public double getWaitTimeInMinutes() {
                return waitTimeInMinutes;
            }

            public void setWaitTimeInMinutes(double waitTimeInMinutes) {
                this.waitTimeInMinutes = waitTimeInMinutes;
            }
        }

        public static class NormalBean {

            /**
             * The normal tier follows the same rule, with 0 for a missing rate or wait.
             */
            private double rate;
            private double waitTimeInMinutes;

            public double getRate() {
                return rate;
            }

            public void setRate(double rate) {
                this.rate = rate;
            }

            public double getWaitTimeInMinutes() {
                return waitTimeInMinutes;
            }

            public void setWaitTimeInMinutes(double waitTimeInMinutes) {
                this.waitTimeInMinutes = waitTimeInMinutes;
            }
        }

        public static class SlowestBean {

            /**
             * The slowest tier follows the same rule, with 0 for a missing rate or wait.
             */
            private double rate;
            private double waitTimeInMinutes;

            public double getRate() {
                return rate;
            }

            public void setRate(double rate) {
                this.rate = rate;
            }

            public double getWaitTimeInMinutes() {
                return waitTimeInMinutes;
            }

            public void setWaitTimeInMinutes(double waitTimeInMinutes) {
                this.waitTimeInMinutes = waitTimeInMinutes;
            }
        }
    }
}

/*
 * A User that also carries an operator. Two instances are equal only when phone number, operator
 * and name are all non-null and equal, and the hash combines whichever of those are non-null.
 */
package com.mi.suliao.business.data;

import com.mi.suliao.business.database.pojo.User;

public class UserContactInfo extends User {
    private String operator;

    public UserContactInfo(){
    }

    @Override
    public boolean equals(Object o) {
        // The class check comes first, so a subclass instance is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;

        if (this == o) return true;
        UserContactInfo that = (UserContactInfo) o;

        // A null in any of the three fields makes distinct objects unequal, even if the other side
        // is also null.
        if(this.phoneNumber == null
                || !this.phoneNumber.equals(that.phoneNumber)
                || this.operator == null || !this.operator.equals(that.operator)
                || this.name == null || !this.name.equals(that.name)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null fields are skipped. Equal objects always have all three non-null, so they still get
        // equal hashes.
        int result = 17;
        if(phoneNumber != null){
            result = 31 * result + phoneNumber.hashCode();
        }
        if(operator != null){
            result = 31 * result + operator.hashCode();
        }
        if(name != null){
            result = 31 * result + name.hashCode();
        }
        return result;
    }
}

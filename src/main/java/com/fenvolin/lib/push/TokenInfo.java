/*
 * Pairs a push channel type with its token. Two instances are equal when both type and token
 * match, and the hash uses only the token, so equal pairs hash alike; PushHelper compares lists of
 * them to skip repeat reports.
 */
package com.fenvolin.lib.push;

public class TokenInfo{
    public PushConstants.PushType pushType;
    public String token;

    public TokenInfo(PushConstants.PushType pushType, String token){
        this.pushType = pushType;
        this.token = token;
    }

    @Override
    public String toString(){
        return pushType.getPushName() + "-" + token;
    }

    @Override
    public boolean equals(Object object){
        if(!(object instanceof TokenInfo)){
            return false;
        }
        TokenInfo tmp = (TokenInfo)object;
        return this.pushType == tmp.pushType && this.token.equals(tmp.token);
    }

    @Override
    public int hashCode(){
        return this.token.hashCode();
    }
}

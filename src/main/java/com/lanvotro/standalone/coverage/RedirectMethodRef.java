/*
 * Describes one bridge method: the name and descriptor it gets in the calling class, and the
 * owner, name and descriptor of the call it forwards to. RedirectMethodVisitor fills one per
 * rewritten call and RedirectClassVisitor keeps them in a HashSet until the class ends.
 */
package com.lanvotro.standalone.coverage;

class RedirectMethodRef {
    private String redirectName;
    private String redirectDescriptor;
    private String ownerName;
    private String methodName;
    private String methodDescriptor;
    
    /**
     * Equality uses only the bridge name and descriptor, so refs for the same bridge collapse into
     * one set entry whatever their other fields hold; this ref's redirect name and descriptor must
     * be non-null or the comparison throws.
     */
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RedirectMethodRef)) {
            return false;
        }
        final RedirectMethodRef that = (RedirectMethodRef)obj;
        return this.getRedirectName().equals(that.getRedirectName()) && this.getRedirectDescriptor().equals(that.getRedirectDescriptor());
    }
    
    /**
     * Hashes the concatenated name and descriptor, consistent with equals, so equal refs give
     * equal hashes.
     */
    public int hashCode() {
        return (this.getRedirectName() + this.getRedirectDescriptor()).hashCode();
    }
    
    public void setRedirectName(final String name) {
        this.redirectName = name;
    }
    
    public String getRedirectName() {
        return this.redirectName;
    }
    
    public void setRedirectDescriptor(final String descriptor) {
        this.redirectDescriptor = descriptor;
    }
    
    public String getRedirectDescriptor() {
        return this.redirectDescriptor;
    }
    
    public void setOwnerName(final String ownerName) {
        this.ownerName = ownerName;
    }
    
    public String getOwnerName() {
        return this.ownerName;
    }
    
    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }
    
    public String getMethodName() {
        return this.methodName;
    }
    
    public void setMethodDescriptor(final String methodDescriptor) {
        this.methodDescriptor = methodDescriptor;
    }
    
    public String getMethodDescriptor() {
        return this.methodDescriptor;
    }
}

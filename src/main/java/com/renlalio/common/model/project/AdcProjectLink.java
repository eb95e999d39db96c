/*
 * The PLC a project talks to, named by its network address. The address is kept with the project
 * when it is saved.
 */
package com.renlalio.common.model.project;

import jakarta.xml.bind.annotation.XmlAttribute;

public class AdcProjectLink {

    @XmlAttribute(name = "address")
    private String address;

    /**
     * For JAXB, which fills the address from the saved project.
     */
    private AdcProjectLink() {
    }

    public AdcProjectLink(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}

/*
 * A board sensor named "Sensor<id>" that writes its identity as a sensor XML element with an id
 * attribute and type and port children.
 */
package com.altavio.usbor;

import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

class Sensor extends UsborPart
{
    Sensor(int sensorType, int sensorId, int port) {
        super(sensorType, sensorId, port);
        setName("Sensor" + sensorId);
    }

    void buildIdentityXml(XmlMsgBuilder xmlMsg)
    {
        xmlMsg.beginOpenElem(XmlLits.TAG_sensor).attrInt(XmlLits.ATTR_id, id).endOpenElem();
        xmlMsg.elemInt(XmlLits.TAG_type, type);
        xmlMsg.elemInt(XmlLits.TAG_port, port);
        xmlMsg.closeElem(XmlLits.TAG_sensor);
    }
}

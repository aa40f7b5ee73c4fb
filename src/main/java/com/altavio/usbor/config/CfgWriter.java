/*
 * Writes a CfgConfig as indented UTF-8 XML through the static write method, which builds a
 * one-shot writer and calls header, usborConfig and flush in that order. usborConfig emits the
 * user-defined parent servos, then each pod with its servos, digouts and sensors. The element
 * helpers share the indent counter and the output writer. beginOpenElem indents and opens a tag,
 * attr adds attributes, and endOpenElem or endEmptyElem closes the tag and ends the line;
 * incIndent and decIndent bracket the children.
 */
package com.altavio.usbor.config;

import com.altavio.internal.RbxUtil;
import com.altavio.usbor.ServoProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class CfgWriter {
    private final CfgConfig cfg;
    /**
     * Taken from the platform line.separator property, with \n as the fallback, so files use the
     * host's line endings.
     */
    private final String lineSep;
    private final OutputStreamWriter out;
    /**
     * Nesting depth; each level is written as one space.
     */
    private int indent;

    private CfgWriter(CfgConfig config, OutputStream outStream) {
        OutputStreamWriter writer = null;
        
        try {
            writer = new OutputStreamWriter(outStream, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            RbxUtil.fatalProgramError(CfgWriter.class,
                "UnsupportedEncodingException during Writer creation.", ex);
        }
        
        this.cfg = config;
        this.out = writer;
        
        lineSep = System.getProperty("line.separator", "\n");
        indent = 0;
    }
    
    private void absi(CfgServoIF servo) throws IOException {
        String tf = servo.isAbsiEnabled() ? "true" : "false";
        
        beginOpenElem("absi");
            attr("enabled", tf);
        endEmptyElem();
    }

    /**
     * System-defined parent servos are skipped; a written parent lists every setting, whatever its
     * inheritance.
     */
    private void abstractServo(CfgAbstractServo absServo) throws IOException {
        if (absServo.isSystemDefined())
            return;
        
        beginOpenElem("parentServo");
            attr("name", escapeSym(absServo.getName()));
        endOpenElem();

        incIndent();
            absi(absServo);
            servoProperty("minpos", absServo, ServoProperty.MINPOS);
            servoProperty("maxpos", absServo, ServoProperty.MAXPOS);
            servoProperty("initpos", absServo, ServoProperty.INITPOS);
            servoProperty("p0pos", absServo, ServoProperty.P0POS);
            servoProperty("maxspd", absServo, ServoProperty.MAXSPD);
            servoProperty("accel", absServo, ServoProperty.ACCEL);
            storedDecel(absServo);
            decelTracksAccel(absServo);
        decIndent();

        closeElem("parentServo");
        newLine();
    }
    
    private void attr(String attrTag, int attrVal) throws IOException {
        attr(attrTag, String.valueOf(attrVal));
    }

    /**
     * Writes the value verbatim inside double quotes; callers escape text values with escapeSym,
     * and numbers need no escaping.
     */
    private void attr(String attrTag, String attrVal) throws IOException {
        out.write(' ');
        out.write(attrTag);
        out.write("=\"");
        out.write(attrVal);
        out.write('\"');
    }
    
    private void beginOpenElem(String elemTag) throws IOException {
        indent();
        out.write('<');
        out.write(elemTag);
    }
    
    private void closeElem(String elemTag) throws IOException {
        indent();
        out.write("</");
        out.write(elemTag);
        out.write('>');
        newLine();
    }
    
    private void comment(String msg) throws IOException {
        indent();
        out.write("<!-- ");
        out.write(msg);
        out.write(" --> ");
        newLine();
    }   
    
    /**
     * Writes only the settings the servo does not inherit, so an omitted element means the
     * parent's value applies. The parent is written by name, so getParent() must be non-null here.
     */
    private void concreteServo(CfgServo servo) throws IOException {
        // Anything that is not a CfgJumpServo is written as vtServo.
        boolean jumpSrv = (servo instanceof CfgJumpServo);
        String srvTag = jumpSrv ? "jumpServo" : "vtServo";
        
        beginOpenElem(srvTag);
            attr("port", servo.getPort());
            attr("name", escapeSym(servo.getName()));
            attr("parent", escapeSym(servo.getParent().getName()));
            attr("displayNdx", servo.getDisplayIndex());
        endOpenElem();

        incIndent();
            if (!servo.inheritsAbsiEnabled())
                absi(servo);
            
            if (!servo.inheritsProperty(ServoProperty.MINPOS))
                servoProperty("minpos", servo, ServoProperty.MINPOS);
            
            if (!servo.inheritsProperty(ServoProperty.MAXPOS))
                servoProperty("maxpos", servo, ServoProperty.MAXPOS);
            
            if (!servo.inheritsProperty(ServoProperty.INITPOS))
                servoProperty("initpos", servo, ServoProperty.INITPOS);
            
            if (!servo.inheritsProperty(ServoProperty.P0POS))
                servoProperty("p0pos", servo, ServoProperty.P0POS);
            
            // Jump servos get no speed, accel, decel or tracking elements.
            if (!jumpSrv) {
                if (!servo.inheritsProperty(ServoProperty.MAXSPD))
                    servoProperty("maxspd", servo, ServoProperty.MAXSPD);
                
                if (!servo.inheritsProperty(ServoProperty.ACCEL))
                    servoProperty("accel", servo, ServoProperty.ACCEL);
                
                // While decel tracks accel, inheritsProperty answers for DECEL with ACCEL's flag,
                // so decel is written exactly when accel is.
                if (!servo.inheritsProperty(ServoProperty.DECEL))
                    servoProperty("decel", servo, ServoProperty.DECEL);
                
                if (!servo.inheritsDecelTracksAccel())
                    decelTracksAccel(servo);
            }
        decIndent();
        
        closeElem(srvTag);
        newLine();
    }

    /**
     * Clamped at zero so that an extra decrement cannot make the indentation negative.
     */
    private void decIndent() {
        if (--indent < 0)
            indent = 0;
    }

    private void decelTracksAccel(CfgServoIF servo) throws IOException {
        String tf = servo.getDecelTracksAccel() ? "true" : "false";
        
        beginOpenElem("decelTracksAccel");
            attr("enabled", tf);
        endEmptyElem();
    }

    /**
     * The absi element is written unconditionally for digouts.
     */
    private void digout(CfgDigout digout) throws IOException {
        beginOpenElem("digout");
            attr("port", digout.getPort());
            attr("name", escapeSym(digout.getName()));
            attr("displayNdx", digout.getDisplayIndex());
        endOpenElem();

        incIndent();
            beginOpenElem("absi");
                attr("enabled", digout.isAbsiEnabled() ? "true" : "false");
            endEmptyElem();
        decIndent();

        closeElem("digout");
        newLine();
    }

    private void endEmptyElem() throws IOException {
        out.write("/>");
        newLine();
    }

    private void endOpenElem() throws IOException {
        out.write('>');
        newLine();
    }

    private String escapeSym(String s) {
        // The & must be replaced first. Otherwise the entities added below would be escaped again,
        // e.g. "<" would become "&amp;lt;".
        s = s.replaceAll("&", "&amp;");
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        // Quotes are escaped because attr delimits values with double quotes; apostrophes can stay
        // as they are.
        s = s.replaceAll("\"", "&quot;");
        return s;
    }
    
    private void flush() throws IOException {
        out.flush();
    }
    
    /**
     * XML declaration, a blank line, then a title comment; write adds one more blank line before
     * the root element.
     */
    private void header() throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        newLine();
        newLine();
        comment("Altavio Usbor Configuration");
    }

    private void incIndent() {
        ++indent;
    }

    private void indent() throws IOException {
        for (int ii = 0; ii < indent; ++ii)
            out.write(' ');
    }

    private void newLine() throws IOException {
        out.write(lineSep);
    }

    /**
     * Children come in a fixed order: servos, then digouts, then sensors, each taken from the
     * pod's own arrays.
     */
    private void pod(CfgPod pod) throws IOException {
        beginOpenElem("pod");
            attr("name", escapeSym(pod.getName()));
        endOpenElem();

        incIndent();
            CfgServo[] servos = pod.getServos();
            
            for (int ii = 0; ii < servos.length; ++ii)
                concreteServo(servos[ii]);
            
            CfgDigout[] digouts = pod.getDigouts();
            
            for (int ii = 0; ii < digouts.length; ++ii)
                digout(digouts[ii]);
            
            CfgSensor[] sensors = pod.getSensors();
            
            for (int ii = 0; ii < sensors.length; ++ii)
                sensor(sensors[ii]);

        decIndent();
        
        closeElem("pod");
        newLine();
    }
    
    /**
     * Quadrature sensors get maxLow and minHigh child elements; any other sensor becomes an empty
     * adcSensor element.
     */
    private void sensor(CfgSensor sensor) throws IOException {
        boolean quadSns = (sensor instanceof CfgQuadrature);
        String snsTag = quadSns ? "quadSensor" : "adcSensor";
        
        beginOpenElem(snsTag);
            attr("port", sensor.getPort());
            attr("name", escapeSym(sensor.getName()));
            attr("displayNdx", sensor.getDisplayIndex());
            
        if (quadSns) {
                endOpenElem();

            incIndent();
                beginOpenElem("maxLow");
                    attr("value", ((CfgQuadrature) sensor).getMaxLow());
                endEmptyElem();

                beginOpenElem("minHigh");
                    attr("value", ((CfgQuadrature) sensor).getMinHigh());
                endEmptyElem();
            decIndent();
            
            closeElem(snsTag);
        }
        else {
            endEmptyElem();
        }

        // A blank line follows every sensor, as it does after the other blocks.
        newLine();
    }
    

    /**
     * Uses the effective, possibly inherited type and value: a variable property gets only
     * type="var", a fixed one also gets its value.
     */
    private void servoProperty(String elemTag, CfgServoIF servo,
            ServoProperty prop) throws IOException {
        boolean var = servo.isPropertyVar(prop);
        String type = var ? "var" : "fixed";

        beginOpenElem(elemTag);
            attr("type", type);

            if (!var)
                attr("value", servo.getPropertyValue(prop));
        endEmptyElem();
    }

    /**
     * A parent servo's own decel type and value, which it reports as accel's while decel tracks
     * accel. Written before the flag, so they are read back while tracking is still off.
     */
    private void storedDecel(CfgAbstractServo absServo) throws IOException {
        boolean var = absServo.isPropertyVarNoAccDec(ServoProperty.DECEL);
        beginOpenElem("decel");
            attr("type", var ? "var" : "fixed");

            if (!var)
                attr("value", absServo.getPropertyValue(ServoProperty.DECEL, true));
        endEmptyElem();
    }

    /**
     * The version attribute is fixed at 1.0.0, whatever the config holds, and parent servos are
     * written before pods.
     */
    private void usborConfig() throws IOException {
        final String ver = "1.0.0";

        beginOpenElem("usborConfig");
            attr("ver", ver);
            attr("name", escapeSym(cfg.getName()));
            attr("id", cfg.getId());
        endOpenElem();

        incIndent();
            comment("Abstract Servos");
        
            CfgAbstractServo[] absServos = cfg.getAbstractServos();
            
            for (int ii = 0; ii < absServos.length; ++ii)
                abstractServo(absServos[ii]);

            // With no parent servos at all, this keeps the blank line that a written parent would
            // otherwise leave before the Pods comment.
            if (absServos.length == 0)
                newLine();

            comment("Pods");

            CfgPod[] pods = cfg.getPods();
            
            for (int ii = 0; ii < pods.length; ++ii)
                pod(pods[ii]);
        decIndent();

        closeElem("usborConfig");
        newLine();
    }
    
    /**
     * Flushes but does not close the stream, leaving that to the caller.
     */
    public static void write(CfgConfig config, OutputStream outStream)
            throws IOException {
        CfgWriter writer = new CfgWriter(config, outStream);
        writer.header();

        writer.newLine();

        writer.usborConfig();

        writer.flush();
    }
}

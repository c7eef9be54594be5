/*
 * Tree node with a name, a value, string attributes and children kept in two ways: by key in one
 * map and in order in a list. Nothing is set at creation, so every getter may return null until
 * its setter or putChild has run.
 */
package com.seldetra.synchronizeultimate.datatree;

import java.util.HashMap;
import java.util.List;

public class DataNode {
        String name;
        String value;
        HashMap<String, String> attributes;
        HashMap<String, DataNode> children;
        List<DataNode> childNodes;

        public List<DataNode> getChildNodes () {
                return childNodes;
        }

        public void setValue (String v) {
                value = v;
        }

        public void putChild (String k, DataNode n) {
                // The map is created with the first child, and a repeated key replaces the earlier
                // child; children added here are not put in childNodes.
                if (children == null)
                        children = new HashMap<>();
                children.put(k, n);
        }

        public void setAttributes (HashMap<String, String> a) {
                attributes = a;
        }

        public void setChildNodes (List<DataNode> nodes) {
                childNodes = nodes;
        }

        public HashMap<String, DataNode> getChildren () {
                return children;
        }

        public void setName (String n) {
                name = n;
        }

        public String getValue() {
                return value;
        }

        public HashMap<String,String> getAttributes () {
                return attributes;
        }

        public String getName() {
                return name;
        }
}

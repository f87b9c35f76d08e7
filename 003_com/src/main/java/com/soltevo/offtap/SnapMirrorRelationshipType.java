package com.soltevo.offtap;

/**
 * Types of Relationships between Filers that Mirror can have.
 */
public enum SnapMirrorRelationshipType
{
   data_protection,
   load_sharing,
   vault,
   restore,
   transition_data_protection,
}

/*
 * Exposes the container-managed field and the join path behind a field-valued query operand.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.ContainerManagedField;

public interface FieldOperand{
	public ContainerManagedField getField();
	public JoinNode getPath();
}

package ru.dratador.app.ui.parent

import ru.dratador.app.auth.WorkspaceData

/** A child the parent can remove from the family; name may be empty. */
data class ManageableChild(val id: String, val name: String)

/** The family's children, else the children named by the tasks, as dashboardModel finds them. */
fun manageableChildren(workspace: WorkspaceData?): List<ManageableChild> =
    workspace?.children.orEmpty().map { ManageableChild(it.id, it.name) }
        .ifEmpty { workspace?.tasks.orEmpty().map { ManageableChild(it.childId, it.childName) }.distinctBy { it.id } }

package mvvm

/**
 * The view side of screens that run on a view model rather than an MVP presenter (edit name, edit
 * gender): BaseVBActivity's view type for them. It adds no members.
 */
interface BaseModel

/*
 * Wraps a native scene node or scissor node, created from the shared environment handle and added
 * to its SunnyContext's scene-node list so the context can release any left over. The transform,
 * visibility, alpha and render-order setters pass straight to native calls on the node id. Child
 * scene nodes are kept both natively and in mChilds. That lets release() take down the subtree
 * first, then remove the node from the context list, and then destroy the native node.
 */
package com.htc.sunny2;

import com.htc.album.Sunny;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SceneNode {

    /**
     * Chooses which native object the constructor creates and which destroy call release() uses;
     * NONE creates nothing and leaves the id at 0.
     */
    protected enum NODE_MODE{
        NONE,
        NODE_MODE_SCENENODE,
        NODE_MODE_SCISSORNODE,
    }

    protected int mNodeId;
    protected NODE_MODE mModeId;
    protected SunnyContext mSunnyContext;
    /**
     * Holds the native children added through addSceneNode. Sprites added through addSprite are
     * not stored here, so getChildrenCount counts scene nodes only and release() does not release
     * sprites.
     */
    protected ArrayList<SceneNode>  mChilds;
    private String mCreateStack;

    public static SceneNode obtain(SunnyContext sunnyContext) {
        return new SceneNode(sunnyContext);
    }
    protected SceneNode(SunnyContext sunnyContext, NODE_MODE mode){
        int env=SunnyEnvironment.instance().getHandler();
        this.mSunnyContext=sunnyContext;
        // For both real modes a zero id from the native create call means failure, so the
        // constructor throws instead of building a node whose later calls would all pass id 0.
        switch(mode){
            case NODE_MODE_SCENENODE:{
                this.mModeId=mode;
                this.mNodeId = Sunny.CreateSceneNode(env);
                if (this.mNodeId == 0) {
                    throw new RuntimeException("SceneNode init with null node id");
                }
            }
            break;
            case NODE_MODE_SCISSORNODE:{
                this.mModeId=mode;
                this.mNodeId=Sunny.CreateScissor(env);
                if(this.mNodeId==0){
                    throw  new RuntimeException("ScissorNode init with null node id");
                }
            }
            break;
            default:{
                this.mModeId=NODE_MODE.NONE;
                this.mNodeId=0;
            }
            break;
        }
        // Every new node gets children render-order mode 1, set after the id is assigned; callers
        // can change it later through setRenderOrderMode.
        this.setRenderOrderMode(1);
        this.mChilds=new ArrayList<SceneNode>(20);

        // The node is added to the context list last, so a constructor that throws on a zero id
        // never leaves an entry there. The list is locked on every add and remove in these
        // classes.
        final List<SceneNode> list=mSunnyContext.getSceneNodeList();
        synchronized(list){
            list.add(this);
        }
    }
    protected SceneNode(SunnyContext sunnyContext){
        this(sunnyContext,NODE_MODE.NODE_MODE_SCENENODE);
    }

    public int  getNodeId() {
        return this.mNodeId;
    }

    public void release(){
        
        // A zero id marks a node that was already released or never created, so a second call does
        // nothing.
        if (mNodeId != 0) {
            // Loops over a copy because removeSceneNode removes from mChilds, which would break
            // iteration over the live list. Each child is detached natively and then released
            // recursively.
            ArrayList<SceneNode> removeSceneNode=new ArrayList<SceneNode>(mChilds);
            for(SceneNode item:removeSceneNode){
                if(null!=item){
                    this.removeSceneNode(item);
                    item.release();
                }
            }
            removeSceneNode.clear();

            // Removes this node from the context list so SunnyContext.removeFromCurrentThread will
            // not release it a second time.
            final List<SceneNode> list=mSunnyContext.getSceneNodeList();
            synchronized(list){
                SceneNode removeItem=null;
                Iterator<SceneNode> iterator=list.iterator();
                while(iterator.hasNext()){
                    SceneNode item=iterator.next();
                    if(item==this){
                        removeItem=item;
                        break;
                    }
                }

                if(null!=removeItem){
                    list.remove(removeItem);
                }

            }
            // The native destroy call has to match the create call that mModeId chose in the
            // constructor.
            switch(this.mModeId){
                case NODE_MODE_SCENENODE:{
                    Sunny.DestroySceneNode(mNodeId);
                    mNodeId=0;
                }
                break;
                case NODE_MODE_SCISSORNODE:{
                    Sunny.DestroyScissor(mNodeId);
                    mNodeId=0;
                }
                break;
                default:{

                }
                break;
            }

            // The id can still be nonzero here only when mModeId matched neither native kind; that
            // case throws instead of quietly keeping the node.
            if (mNodeId != 0) {
                throw new RuntimeException("Don't delete Node: mNodeId="+mNodeId+" mModeId="+mModeId);
            }
            mNodeId=0;
            mSunnyContext=null;
            
        }
    }

    public String getCreateStack(){ return mCreateStack;}

    public void setAlpha(float alpha){
        Sunny.SceneNode_SetGroupAlpha(mNodeId,alpha);
    }

    public void setScale(float sX, float sY, float sZ){
        Sunny.SceneNode_SetScale(mNodeId, sX, sY, sZ);
    }

    public void setPosition(float x, float y, float z){
        Sunny.SceneNode_SetPosition(mNodeId, x, y, z);
    }

    public void setRotate(float x, float y, float z){
        Sunny.SceneNode_SetRotate(mNodeId, x, y, z);
    }

    public void setVisibility(boolean visibility){
        Sunny.SceneNode_SetVisible(mNodeId, visibility);
    }

    public boolean isVisible(){ return Sunny.SceneNode_GetVisible(mNodeId);}
    
    public void setRenderOrder(int renderOrder){
        Sunny.SceneNode_SetRenderOrder(mNodeId,renderOrder);
    }
    public void setRenderOrderMode(int mode){
        Sunny.SceneNode_SetChildrenRenderOrderMode(mNodeId,mode);
    }

    /**
     * removeSceneNode and addSceneNode keep the native child list and mChilds in step; removing a
     * child does not release it.
     */
    public void removeSceneNode(SceneNode child){
        Sunny.SceneNode_RemoveChild(mNodeId,child.getNodeId());
        mChilds.remove(child);
    }
    public void addSceneNode(SceneNode child){
        mChilds.add(child);
        Sunny.SceneNode_AddChild(mNodeId,child.getNodeId());
    }
    /**
     * Sprites are attached natively only, so this node never releases them.
     */
    public void removeSprite(Sprite child){
        Sunny.SceneNode_RemoveChild(mNodeId,child.getNodeId());
    }
    public void addSprite(Sprite child){
        Sunny.SceneNode_AddChild(mNodeId,child.getNodeId());
    }
    public int getChildrenCount(){
        return mChilds.size();
    }
    public SceneNode getChild(int index){
        return mChilds.get(index);
    }
}

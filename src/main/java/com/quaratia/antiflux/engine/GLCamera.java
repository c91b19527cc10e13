/*
 * Turns a 2D target point into projection, view and world matrices for a shader, and reports which
 * axis-aligned boxes the resulting view covers. The eye sits at the target plus a fixed offset and
 * the current shake, slide and yaw displacements. resize has to be called before update yields
 * real matrices; update writes cameraPosition and the viewport extents that testViewportExtents
 * reads, and step advances shake and slide and derives velocity from the position the last update
 * wrote. Targets are kept inside the box given to clampViewport, which starts at all zeros.
 */
package com.quaratia.antiflux.engine;

// GLCamera - basic camera

// class ---------------------------------------------------------------------

public class GLCamera
{
// defines ---------------------------------------------------------------------

public static final GLVector upVector = new GLVector(0.0f, 1.0f, 0.0f);

// public member variables -----------------------------------------------------

public float FOV = 40.0f;

/**
 * Negative marks an unsized camera; update emits identity matrices until resize supplies positive
 * sizes.
 */
private float screenWidth = -1.0f;
private float screenHeight = -1.0f;

/**
 * Eye distance along z from the target; toggleDebugZoom swaps it between 17.25 and 40.
 */
private GLVector cameraOffset = new GLVector(0.0, 0.0, 17.25);    // cameraOffset = camera base position
private GLVector cameraTarget = new GLVector(0.0f, 0.0f, 0.0f);

GLVector cameraPosition = new GLVector();

GLVector cameraPositionLast = new GLVector();
GLVector cameraVelocity = new GLVector();
/**
 * False until the first step, so the first velocity reported is zero.
 */
public boolean cameraPositionLastValid = false;

// viewport information --------------------------------------------------------

protected float viewportHeight = 1.0f;
protected float viewportWidth = 1.0f;

/**
 * Extents around cameraPosition, used for culling by testViewportExtents.
 */
protected float viewportExtentsMinX = 0.0f;
protected float viewportExtentsMinY = 0.0f;
protected float viewportExtentsMaxX = 0.0f;
protected float viewportExtentsMaxY = 0.0f;

/**
 * Extents around cameraTarget, used only while clamping the target.
 */
protected float viewportTargetExtentsMinX = 0.0f;
protected float viewportTargetExtentsMinY = 0.0f;
protected float viewportTargetExtentsMaxX = 0.0f;
protected float viewportTargetExtentsMaxY = 0.0f;

protected float viewportClampMinX = 0.0f;
protected float viewportClampMinY = 0.0f;
protected float viewportClampMaxX = 0.0f;
protected float viewportClampMaxY = 0.0f;

// effects ---------------------------------------------------------------------

protected float cameraShake = 0.0f;
protected float cameraShakeAngle1 = 0.0f;
protected float cameraShakeAngle2 = 0.0f;
protected GLVector cameraShakeDisp = new GLVector();

private GLVector cameraTargetShake = new GLVector(0.0f, 0.0f, 0.0f);

/**
 * Slide offset from the new target back to the old one; step eases cameraSlideDisp from this value
 * to zero.
 */
GLVector cameraSlideDispTarget = new GLVector();
GLVector cameraSlideDisp = new GLVector();
GLVector cameraTargetTemp = new GLVector();
protected float cameraSlide = 0.0f;

/**
 * Added to the eye position but not to the look-at point, so it swings the eye around the target.
 */
public GLVector cameraYaw = new GLVector();

// GLCamera -> update camera viewport / etc

public void update(GLShader.ShaderGlobalSemantics shaderSem)
{
    GLUtil._assert(shaderSem != null);

    // Guard against dividing by a zero height in the aspect ratio before resize has run.
    if(screenWidth <= 0.0f || screenHeight <= 0.0f)
    {
        shaderSem.matProj.identity();
        shaderSem.matView.identity();
        shaderSem.matWorld.identity();

        GLUtil.derr("WARNING: GLCamera unsized window.");
        return;
    }

    // update the camera and viewport information

    updateInternalState();

    // setup the projection camera

    shaderSem.matProj.identity();
    // FOV is passed with the screen aspect; near 0.2 and far 1000 bound the depth range.
    shaderSem.matProj.perspective(FOV,(screenWidth / screenHeight), 0.2f, 1000.0f);

    // setup the view camera

    shaderSem.matView.lookAt(cameraPosition, cameraTargetShake, upVector);

    // setup the world matrix

    shaderSem.matWorld.identity();

    // camera position

    shaderSem.cameraPos.copy(cameraPosition);
}

// update internal state -------------------------------------------------------

private void updateInternalState()
{
    // do viewport test on target to clamp target position

    clampViewportTarget(cameraTarget);

    // set final camera position / target position

    cameraPosition.copy(cameraTarget).add(cameraOffset).add(cameraShakeDisp).add(cameraSlideDisp).add(cameraYaw);

    // The look-at point gets the full slide and a scaled share of the shake, and leaves out yaw.
    cameraTargetShake.copy(cameraTarget).add(cameraShakeDisp.multiply(0.8f)).add(cameraSlideDisp);

    // store the viewport extents

    updateInternalViewportExtents(false);
}

private void updateInternalViewportExtents(boolean updateTargetOnly)
{
    // Visible height at distance z is 2 * tan(FOV / 2) * z; with FOV 40 and z 17.25 that is about
    // 12.56, and width on a 600 by 800 screen is 12.56 * 0.75, about 9.42.
    viewportHeight = (float)Math.tan(Math.toRadians(FOV * 0.5)) * 2.0f * cameraPosition.z;
    viewportWidth = viewportHeight * (screenWidth / screenHeight);

    if(updateTargetOnly == false)
    {
        // A 0.51 half-size widens the box slightly, so objects just past the edge still pass the
        // visibility test.
        viewportExtentsMinX = cameraPosition.x - viewportWidth * 0.51f;
        viewportExtentsMaxX = cameraPosition.x + viewportWidth * 0.51f;
        viewportExtentsMinY = cameraPosition.y - viewportHeight * 0.51f;
        viewportExtentsMaxY = cameraPosition.y + viewportHeight * 0.51f;
    }
    else
    {
        // Uses the eye distance from the last full update, since only the target has changed here.
        viewportTargetExtentsMinX = cameraTarget.x - viewportWidth * 0.51f;
        viewportTargetExtentsMaxX = cameraTarget.x + viewportWidth * 0.51f;
        viewportTargetExtentsMinY = cameraTarget.y - viewportHeight * 0.51f;
        viewportTargetExtentsMaxY = cameraTarget.y + viewportHeight * 0.51f;
    }
}

// update screen size ----------------------------------------------------------

public void resize(float w, float h)
{
    screenWidth = w;
    screenHeight = h;
}

// test for visibility of an aa quad -------------------------------------------

public boolean testViewportExtents(float boxMinX, float boxMinY, float boxMaxX, float boxMaxY)
{
    // Boxes that merely touch the extents count as visible because the comparisons are strict.
    if(boxMaxX < viewportExtentsMinX)
    {
        return false;
    }

    if(boxMinX > viewportExtentsMaxX)
    {
        return false;
    }
    if(boxMaxY < viewportExtentsMinY)
    {
        return false;
    }

    if(boxMinY > viewportExtentsMaxY)
    {
        return false;
    }

    return true;
}

// set the viewport clamp information ------------------------------------------

public void clampViewport(float boxMinX, float boxMinY, float boxMaxX, float boxMaxY)
{
    viewportClampMinX = boxMinX;
    viewportClampMinY = boxMinY;
    viewportClampMaxX = boxMaxX;
    viewportClampMaxY = boxMaxY;
}

/**
 * Extents are computed once before any correction, so all four tests compare against the unclamped
 * target.
 */
public void clampViewportTarget(GLVector t)
{
    // force update of the viewport extents based on the target position

    updateInternalViewportExtents(true);

    // now clamping -> correct the target to make sure the extents are within range

    if(viewportTargetExtentsMaxX > viewportClampMaxX) t.x = viewportClampMaxX - (viewportWidth * 0.50f);
    // If the view is wider than the clamp box both X tests fire and this one, running second,
    // wins, aligning the view's left edge with the box; the Y tests behave the same way for the
    // bottom edge.
    if(viewportTargetExtentsMinX < viewportClampMinX) t.x = viewportClampMinX + (viewportWidth * 0.50f);
    if(viewportTargetExtentsMaxY > viewportClampMaxY) t.y = viewportClampMaxY - (viewportHeight * 0.50f);
    if(viewportTargetExtentsMinY < viewportClampMinY) t.y = viewportClampMinY + (viewportHeight * 0.50f);
}

// set camera target -----------------------------------------------------------

public void setTarget(GLVector v)
{
    cameraTarget.copy(v);

    // Clamping here, not only in update, means slideToTarget measures its displacement against the
    // target that will actually be used.
    clampViewportTarget(cameraTarget);
}

// slide to a new camera target ------------------------------------------------

public void slideToTarget(GLVector v)
{
    cameraSlide = 1.0f;

    // calculate slide displacement

    cameraTargetTemp.copy(cameraTarget);

    setTarget(v);

    // The offset is old minus new target; step multiplies it by smoothstep of cameraSlide falling
    // from 1, so the view starts at the old target and eases onto the new one.
    cameraSlideDispTarget.copy(cameraTargetTemp).subtract(cameraTarget);
    cameraSlideDisp.reset();
}

// explore ---------------------------------------------------------------------

public void explore(float dx, float dy)
{
    cameraTarget.x += dx * 20.0f;
    // Not clamped here; update clamps the target before building matrices. dy is scaled by height
    // over width, e.g. on 600 by 800 a dy of 0.1 moves 0.1 * 20 * 1.333, about 2.67 units.
    cameraTarget.y += dy * 20.0f * (screenHeight / screenWidth);
}

public void exploreJoystick(float dt, float axisX, float axisY)
{
    float dx = axisX * 20.2f * dt;
    // Full deflection moves 20.2 units per second; Y is negated because Android reports joystick Y
    // as positive downward.
    float dy = -axisY * 20.2f * dt;

    cameraTarget.x += dx;
    cameraTarget.y += dy;
}

// shake -----------------------------------------------------------------------

public void shake(float amount)
{
    // Taking the maximum keeps a weaker shake from cutting short a stronger one.
    cameraShake = Math.max(cameraShake, 0.5f * amount);
}

// update the camera effects ---------------------------------------------------

public void step(float dt)
{
    // shaking

    if(cameraShake > 0.05f)
    {
        // Exponential decay: after 0.1 s the amplitude is about 0.417 of its value, so shake(2)
        // starts at 1.0 and drops under the 0.05 cutoff after about 0.34 s.
        cameraShake *= (float)Math.exp(-8.75f * dt);

        cameraShakeDisp.reset();

        // Sums of sines and cosines of two angles advancing at different rates give an irregular,
        // non-repeating-looking wobble.
        cameraShakeDisp.x = (float)(1.00f * Math.sin(cameraShakeAngle1) + 0.51f * Math.cos(2.75f + cameraShakeAngle2));
        cameraShakeDisp.y = (float)(Math.sin(cameraShakeAngle2 * 0.90f) - 0.4976f * Math.cos(1.75f - 1.85f * cameraShakeAngle1));

        cameraShakeDisp.multiply(cameraShake);
    }
    else
    {
        cameraShake = 0.0f;

        cameraShakeDisp.reset();
    }

    cameraShakeAngle1 += 124.23f * dt;
    cameraShakeAngle2 += 86.54f * dt;

    // Wrapping to 2 pi keeps the angles small so float precision does not degrade over long
    // sessions.
    cameraShakeAngle1 = (float)(cameraShakeAngle1 % (2.0 * Math.PI));
    cameraShakeAngle2 = (float)(cameraShakeAngle2 % (2.0 * Math.PI));

    // slide

    if(cameraSlide > 0.05f)
    {
        // Falls 1.75 per second, so a slide from 1.0 reaches the 0.05 cutoff in about 0.54 s.
        cameraSlide -= dt * 1.75f;

        cameraSlideDisp.copy(cameraSlideDispTarget).multiply(GLUtil.smoothstep(0.0f, 1.0f, cameraSlide));
    }
    else
    {
        cameraSlide = 0.0f;

        cameraSlideDisp.reset();
    }

    // update velocity

    if(cameraPositionLastValid)
    {
        // Velocity is the change in eye position per step, not per second.
        cameraVelocity.copy(cameraPosition).subtract(cameraPositionLast);
    }
    else
    {
        cameraVelocity.set(0.0f);
    }

    // store the old position

    cameraPositionLast.copy(cameraPosition);
    cameraPositionLastValid = true;
}

// DEBUG methods ---------------------------------------------------------------

public void toggleDebugZoom()
{
    // The exact float comparison holds because the only values ever assigned are these two
    // constants.
    if(cameraOffset.z == 40.0f) cameraOffset.z = 17.25f;
    else cameraOffset.z = 40.0f;
}

// get methods -----------------------------------------------------------------

public GLVector getCameraVelocity()
{
    return cameraVelocity;
}

};

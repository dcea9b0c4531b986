/*
 * Checks the three path services without a server: each builds node paths from ids, classifies
 * them by kind, and parses ids back out, and every built path is round-tripped through its
 * matching parser. The constraints ZooKeeperPathService and BotSourceZKPathService share the
 * bot-source task and limit layout, while the common ZooKeeperPathService also covers connector
 * and pipeline nodes. A second test pins down that nothing at or under the active-instances lock
 * paths counts as a BP instance.
 */
package com.dorsadex.spa.core.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.spa.core.execution.constraints.impl.BotSourceZKPathService;
import com.dorsadex.spa.core.execution.constraints.impl.TaskZKNode;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperPathService;

import org.junit.jupiter.api.Test;

class PathServicesTest {

    @Test
    void pathServicesBuildClassifyAndParseNodes() {
        ZooKeeperPathService constraints = new ZooKeeperPathService();
        String task = constraints.getTaskStateNode("bs1", "t1");
        assertEquals("/control-tower/bot-source/bs1/state/tasks-in-progress/t1", task);
        // A task path must count as a task node and not as a config node; both checks are folded
        // into one assertion.
        assertTrue(constraints.isTaskNode(task) && !constraints.isConfigNode(task));
        TaskZKNode taskNode = constraints.parseTaskNode(task);
        // Joining the parsed parts with a slash lets one assertion check both: bs1 and t1 give
        // bs1/t1.
        assertEquals("bs1/t1", taskNode.getBotSourceId() + "/" + taskNode.getTaskUuid());
        String limit = constraints.getBotSourceConcurrencyLimitNode("bs1");
        // The limit node counts as a config node and as related to bot sources, and its id parses
        // back to bs1.
        assertTrue(constraints.isConfigNode(limit) && constraints.isNodeRelatedToBotSources(limit));
        assertEquals("bs1", constraints.parseBotSourceId(limit));
        String instance = constraints.getBpInstanceExecutionNode("bp1");
        assertEquals("/control-tower/execution/active-instances/bp1", instance);
        assertEquals("bp1", constraints.getBpInstanceUuid(instance));

        // The standalone bot-source path service must give the same round trip for its own task
        // and limit paths.
        BotSourceZKPathService botSources = new BotSourceZKPathService();
        TaskZKNode standaloneTaskNode = botSources.parseTaskNode(botSources.getTaskStateNode("bs2", "t2"));
        assertEquals("bs2/t2", standaloneTaskNode.getBotSourceId() + "/" + standaloneTaskNode.getTaskUuid());
        assertTrue(botSources.isConfigNode(botSources.getBotSourceConcurrencyLimitNode("bs2")));

        // Fully qualified because this class shares its simple name with the constraints path
        // service imported above.
        com.dorsadex.spa.core.execution.common.ZooKeeperPathService common =
                new com.dorsadex.spa.core.execution.common.ZooKeeperPathService();
        assertEquals("bs3", common.parseBotSourceId(common.getBotSourcePriorityNode("bs3")));
        String state = common.getConnectorPipelineStateNode("c1", "p1");
        assertEquals("/control-tower/connectors/c1/pipelines/p1/state", state);
        assertEquals("p1", common.getPipelineId(state));
        // The pipeline state node counts as an external pipeline parameter but not as a pipeline
        // root; the BP instance config node below counts as neither.
        assertTrue(common.isExternalPipelineParamNode(state) && !common.isConnectorPipelineRootNode(state));
        String bpConfig = common.getConnectorPipelineBpInstanceConfigNode("c1", "p1");
        assertFalse(common.isExternalPipelineParamNode(bpConfig) || common.isConnectorPipelineRootNode(bpConfig));
        assertTrue(common.isConnectorPipelineRootNode(common.getConnectorPipelineNode("c1", "p1")));
        assertTrue(common.isConnectorRootNode(common.getConnectorRootNode("c1")));
        // The artifact GAV node lies under the connector but must not be taken for the connector
        // root.
        assertFalse(common.isConnectorRootNode(common.getConnectorArtifactGavNode("c1")));
        // For the pipeline node the ending id comes out as p1.
        assertEquals("p1", common.getEndingIdFromNodePath(common.getConnectorPipelineNode("c1", "p1")));
    }

    @Test
    void lockNodesAreNoBpInstancesInBothPathServices() {
        ZooKeeperPathService constraints = new ZooKeeperPathService();
        com.dorsadex.spa.core.execution.common.ZooKeeperPathService common =
                new com.dorsadex.spa.core.execution.common.ZooKeeperPathService();
        String root = "/control-tower/execution/active-instances";
        // The locks child, the lock node for b1 and the root itself must all be rejected by both
        // services; the path doubles as the failure message.
        for (String lockPath : new String[] {root + "/locks", constraints.getBpInstanceLockNode("b1"), root}) {
            assertFalse(constraints.isBpInstanceExecutionNode(lockPath), lockPath);
            assertFalse(common.isBpInstanceExecutionNode(lockPath), lockPath);
        }
        // An id that merely starts with "locks" is still an instance, so the check cannot be a
        // plain prefix match.
        assertTrue(constraints.isBpInstanceExecutionNode(constraints.getBpInstanceExecutionNode("locksmith")));
        assertTrue(common.isBpInstanceExecutionNode(common.getBpInstanceExecutionNode("locksmith")));
    }
}

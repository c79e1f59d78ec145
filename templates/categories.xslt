<?xml version="1.0" encoding="UTF-8"?>
<?name Klasser?>
<?description Klassernas grupper och slutspel med antal lag?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Klasser</xsl:variable>

	<xsl:key name="category" match="/Report/*" use="@category"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="(Conference | Playoff | League)[generate-id() = generate-id(key('category', @category)[1])]">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@category"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="key('category', @category)"/>
				<xsl:with-param name="cols" select="'name teams names'"/>
				<xsl:with-param name="widths" select="'3 1 8'"/>
				<xsl:with-param name="heads">Grupp|Lag|Lagen</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="Conference | Playoff | League" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'teams'"><xsl:value-of select="count(Teams/Team)"/></xsl:when>
			<xsl:when test="$col = 'names'">
				<xsl:for-each select="Teams/Team">
					<xsl:if test="position() &gt; 1">, </xsl:if>
					<xsl:value-of select="@name"/>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
